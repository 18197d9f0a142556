/*
 * Makes a square view that inflates a fixed layout into itself and fills its label and image from
 * two XML attributes. Every constructor ends in the three-argument one, which reads the attributes
 * and then builds the child views. The attributes must be read first because initView applies
 * them. The label uses the Hero typeface from AmieUtil.
 */
package com.calrarex.amie.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrarex.amie.R;
import com.calrarex.amie.util.AmieUtil;

public class NavigationButton extends RelativeLayout {

    /**
     * Captured from XML during construction and applied once by initView; nothing here updates the
     * child views afterwards.
     */
    private String mLabel;
    private Drawable mDrawableSrc;
    private TextView mLabelView;
    private ImageView mImageView;

    public NavigationButton(Context context){
        this(context, null);
    }

    public NavigationButton(Context context, AttributeSet attributeSet){
        this(context,attributeSet,0);
    }

    public NavigationButton(Context context, AttributeSet attributeSet, int defStyle){
        super(context, attributeSet, defStyle);
        readAttributes(context,attributeSet);
    }

    private void readAttributes(Context context, AttributeSet attributeSet){
        // Passing 0, 0 means defStyle is not applied to these attributes.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet,R.styleable.NavigationButton,0,0);
        try{
            mLabel = typedArray.getString(R.styleable.NavigationButton_navLabel);
            mDrawableSrc = typedArray.getDrawable(R.styleable.NavigationButton_navDrawable);
        }finally {
            // Recycling in finally releases the TypedArray even if reading an attribute throws.
            typedArray.recycle();
        }
        initView(context);
    }

    private void initView(Context context){
        // Inflating with this as the root attaches the layout to this view and returns this, so
        // the lookups below search the button's own children.
        View view = inflate(context, R.layout.view_nav_button,this);
        mLabelView = (TextView)view.findViewById(R.id.label_nav_button);
        mLabelView.setTypeface(AmieUtil.getHeroFont(context));
        mImageView = (ImageView)view.findViewById(R.id.image_nav_button);
        // A missing attribute reads as null, which keeps the layout's own text or image.
        if(mLabel!=null)
            mLabelView.setText(mLabel);
        if(mDrawableSrc != null)
        mImageView.setImageDrawable(mDrawableSrc);
    }

    // Width spec is used for both dimensions so the button stays square
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }




}
