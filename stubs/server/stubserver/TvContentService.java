package stubserver;

/**
 * Stand-in for the TV and Cast media on the content host (content.vendor.example): the files
 * under data/tvcast/content by path, for the paths the menu's content doesn't hold.
 */
public class TvContentService implements StubService
{
    @Override
    public String[] hosts()
    {
        return new String[]{MenuContentService.HOST};
    }

    @Override
    public StubResponse handle(StubRequest request) throws Exception
    {
        if (!request.method.equals("GET") && !request.method.equals("HEAD"))
        {
            return null;
        }
        return MenuContentService.contentFile("tvcast/content", request.path);
    }
}
