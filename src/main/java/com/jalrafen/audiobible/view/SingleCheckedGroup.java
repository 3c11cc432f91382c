package com.jalrafen.audiobible.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A row or column of children of which exactly one is checked, like a RadioGroup that accepts any
 * view. Tapping a child checks it. Checkable children are checked, others are marked selected.
 */
public class SingleCheckedGroup extends LinearLayout
{
    public interface OnCheckedChangeListener
    {
        void onCheckedChanged(SingleCheckedGroup group, int childId);
    }

    private OnCheckedChangeListener _listener;
    private int _checkedId = View.NO_ID;

    public SingleCheckedGroup(Context context)
    {
        this(context, null);
    }

    public SingleCheckedGroup(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setOnHierarchyChangeListener(new OnHierarchyChangeListener()
        {
            @Override
            public void onChildViewAdded(View parent, View child)
            {
                if (child.getId() == View.NO_ID) {
                    child.setId(View.generateViewId());
                }
                child.setOnClickListener(v -> check(v.getId()));
            }

            @Override
            public void onChildViewRemoved(View parent, View child)
            {
                child.setOnClickListener(null);
            }
        });
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener)
    {
        _listener = listener;
    }

    public int getCheckedId()
    {
        return _checkedId;
    }

    /**
     * Checks the child with this id, unchecks the others and tells the listener.
     */
    public void check(int id)
    {
        _checkedId = id;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean checked = child.getId() == id;
            if (child instanceof Checkable) {
                ((Checkable) child).setChecked(checked);
            }
            else {
                child.setSelected(checked);
            }
        }

        if (_listener != null) {
            _listener.onCheckedChanged(this, id);
        }
    }
}
