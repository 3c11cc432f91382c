/*
 * Shows the current Bible's study materials as a sectioned list and opens the one tapped.
 * loadOptions rebuilds the list on every resume and each time the fragment is shown again. It
 * lists Bible-level materials, plus the book's materials when a reading position is saved in user
 * settings. A tap either asks BillingManager to check access or pushes the material's file and
 * title onto the parent StudyOptionsContainerFragment.
 */
package com.jalrafen.audiobible.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView

import androidx.fragment.app.Fragment

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.bible.BiblePosition
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.bible.RelatedMaterial
import com.jalrafen.audiobible.data.billing.BillingManager
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.AnalyticsTracker
import com.jalrafen.audiobible.widget.SectionedListAdapter

class StudyOptionsFragment : Fragment(), AdapterView.OnItemClickListener
{
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        return inflater.inflate(R.layout.fragment_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onResume()
    {
        super.onResume()
        loadOptions()
    }

    override fun onHiddenChanged(hidden: Boolean)
    {
        super.onHiddenChanged(hidden)

        if (!hidden) {
            requireActivity().setTitle(R.string.study)
            AnalyticsTracker.Tracker().setScreenName("Study Options")
            loadOptions()
        }
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long)
    {
        val adapter = parent.adapter as SectionedListAdapter
        val info = adapter.getItem(position) as RelatedMaterialItemInfo
        val billing = Managers.get(BillingManager::class.java)

        // List entries always open; study texts need a position the user may display
        if (!info.relatedMaterial.file.endsWith(".list") && (info.position == null || !billing.canDisplayStudyText(info.position)))
        {
            // Reached for any entry whose file does not end in .list and whose position is null or
            // not displayable. Bible-level entries carry a null position, so such a Bible-level
            // file always lands here.
            billing.checkStudyAllowed(requireActivity(), null, null)
        }
        else
        {
            (parentFragment as? StudyOptionsContainerFragment)?.push(
                info.relatedMaterial.file, info.relatedMaterial.title, true
            )
        }
    }

    private fun loadOptions()
    {
        val adapter = SectionedListAdapter(requireContext())

        // A null or empty materials list counts as zero, so no Bible section is added.
        if ((Library.manager().currentBible.relatedMaterials?.size ?: 0) > 0)
        {
            val items = ArrayList<RelatedMaterialItemInfo>()

            // Bible-level items get a null position and ids equal to their index, counting up from
            // 0.
            Library.manager().currentBible.relatedMaterials.forEachIndexed { index, relatedMaterial ->
                items.add(RelatedMaterialItemInfo(relatedMaterial, null, index))
            }

            adapter.addSection("Bible study", items)
        }

        val position = UserSettings.getObject("currentBiblePosition", BiblePosition::class.java)

        // Without a saved position there is no book to look up, so only the Bible section is
        // shown, if there is one.
        if (position != null)
        {
            if ((Library.manager().currentBible.getBook(position).relatedMaterials?.size ?: 0) > 0)
            {
                var index = 0
                val items = ArrayList<RelatedMaterialItemInfo>()

                // Book items keep the saved position for the billing check and take ids from 100
                // upward, so the third one gets 102. This keeps them apart from Bible ids while
                // the Bible has fewer than 100 materials.
                Library.manager().currentBible.getBook(position).relatedMaterials.forEach { relatedMaterial ->
                    items.add(RelatedMaterialItemInfo(relatedMaterial, position, 100 + index++))
                }

                adapter.addSection("Book study", items)
            }
        }

        val listView: ListView = requireView().findViewById(R.id.list_view)
        // A new adapter replaces the old one on every load, so reloading never duplicates entries.
        listView.adapter = adapter
        listView.onItemClickListener = this
    }

    // Pairs a material with the position used for its access check; the title becomes the list
    // text and loadOptions supplies the id.
    private class RelatedMaterialItemInfo constructor(
        var relatedMaterial: RelatedMaterial,
        position: BiblePosition?,
        id: Int
    ) : SectionedListAdapter.ItemInfo(relatedMaterial.title, null, -1, id)
    {
        var position: BiblePosition?

        init
        {
            this.position = position?.copy()
        }
    }
}
