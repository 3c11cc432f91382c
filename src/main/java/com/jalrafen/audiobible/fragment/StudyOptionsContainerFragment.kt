/*
 * Hosts a navigable stack of study screens inside one container and keeps a parallel stack of
 * subtitles. Each push adds a child fragment to the back stack and records its subtitle, and pop
 * removes the top entry from both, so the two stacks must change together. A back-stack listener
 * then turns on the up arrow when there is more than one child and shows the top subtitle on
 * MainActivity. File paths are mapped to viewer fragments by extension, and list files by the type
 * field in their JSON.
 */
package com.jalrafen.audiobible.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.activity.MainActivity
import com.jalrafen.audiobible.util.AnalyticsTracker
import com.jalrafen.audiobible.util.FileUtils
import java.util.Stack
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class StudyOptionsContainerFragment : Fragment(), TabFragment {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered once here, so every push or pop refreshes the up arrow and the subtitle.
        childFragmentManager.addOnBackStackChangedListener {
            showBackArrowIfNecessary()
            updateSubTitle()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_container, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadInnerFragment()
    }

    override fun onBackPressed() {
        pop()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            requireActivity().setTitle(R.string.study)
            showBackArrowIfNecessary()
            updateSubTitle()
            AnalyticsTracker.Tracker().setScreenName("Study Options")
        }
    }

    private fun loadInnerFragment() {
        // Clears every child entry and subtitle, then adds the root options screen with no title
        // and no animation.
        childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        _subTitles.clear()
        val sofrag = StudyOptionsFragment()
        push(sofrag, null, false)
    }

    /**
     * Opens a file in the viewer its type calls for: image viewers receive the file and title as
     * arguments, and other viewers receive the file as their content argument. If no viewer fits,
     * nothing is pushed and the subtitle stack stays unchanged.
     */
    fun push(file: String, title: String?, animated: Boolean) {
        val fragment = getFragmentForFile(file)
        if (fragment != null) {
            if (fragment is ImageViewerFragment) {
                val args = Bundle()
                args.putString("imageFile", file)
                args.putString("imageDescription", title)
                fragment.setArguments(args)
            } else {
                val args = Bundle()
                args.putString(RelatedMaterialFragment.ARGS_CONTENT_FILE, file)
                fragment.setArguments(args)
            }
            push(fragment, title, animated)
        }
    }

    /**
     * Returns an image viewer for .jpg or .png, a list or grid for .list files whose JSON type is
     * text_list or image_grid, and a note viewer for anything else. An unknown list type, a read
     * or parse failure, or a null path gives null, with the first two cases logged.
     */
    private fun getFragmentForFile(file: String?): Fragment? {
        var fragment: Fragment? = null
        if (file != null) {
            if (file.endsWith(".jpg") || file.endsWith(".png")) {
                fragment = ImageViewerFragment()
            } else if (file.endsWith(".list")) {
                try {
                    val json = FileUtils.read(file)
                    val jsonObject = JSONObject(json)
                    val type = jsonObject.optString("type")
                    if(type == "text_list") fragment = RelatedMaterialListFragment()
                    else if(type == "image_grid") fragment = RelatedMaterialImageGridFragment()
                    else _logger.error("Unknown list type '$type' for file '$file'.")
                } catch (e: Exception) {
                    _logger.error("Failed to read '$file'.", e)
                }
            } else {
                fragment = RelatedMaterialNoteFragment()
            }
        }
        return fragment
    }

    fun push(fragment: Fragment, title: String?, animated: Boolean) {
        val transaction = childFragmentManager.beginTransaction()
        transaction.add(R.id.fragment_container, fragment)
        if (animated) {
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right,
                                            R.anim.slide_in_right, R.anim.slide_out_right)
        }
        // Every push goes on the back stack, matching the subtitle pushed below.
        transaction.addToBackStack(null)
        transaction.commit()
        _subTitles.push(title)
    }

    private fun pop() {
        childFragmentManager.popBackStack()
        _subTitles.pop()
    }

    private fun showBackArrowIfNecessary() {
        val activity = requireActivity()
        val mainActivity = if (activity is MainActivity) activity as MainActivity else null
        // The up arrow is set only when the host is MainActivity; any other activity is left
        // alone.
        mainActivity?.setDisplayHomeAsUpEnabled(childFragmentManager.fragments.size > 1)
    }

    private fun updateSubTitle() {
        if (!_subTitles.empty())
        {
            // The top subtitle can be null, as it is for the root screen, and that clears the
            // subtitle just like the empty case.
            val subTitle = _subTitles.peek()
            val activity = requireActivity()
            val mainActivity = if (activity is MainActivity) activity as MainActivity else null
            mainActivity?.setSubTitle(subTitle)
        }
        else
        {
            val activity = requireActivity()
            val mainActivity = if (activity is MainActivity) activity as MainActivity else null
            mainActivity?.setSubTitle(null)
        }
    }

    private val _logger: Logger = LoggerFactory.getLogger(javaClass)
    /**
     * Holds one entry per push and is popped along with the back stack; the top entry is the
     * visible screen's subtitle.
     */
    private val _subTitles = Stack<String?>()
}
