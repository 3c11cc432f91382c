package stubserver;

/**
 * Stand-in for one of the app's outside servers: each class in this package that implements it
 * is found and started by StubServer. It answers the requests sent to its host names.
 */
public interface StubService
{
    /** The host names (as the app's code spells them) whose requests come here. */
    String[] hosts();

    /** The reply to a request, or null when this service has no such path. */
    StubResponse handle(StubRequest request) throws Exception;
}
