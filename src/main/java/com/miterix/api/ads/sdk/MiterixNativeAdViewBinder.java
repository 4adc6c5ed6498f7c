package com.miterix.api.ads.sdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Responsible for binding the native ad components UI and the native ad object.
 */
public class MiterixNativeAdViewBinder {
    private Context context;

    private int layoutResId;
    private ViewGroup containerView;
    
    /**
     * Copied from the Builder, where -1 means the id was not set.
     */
    int iconViewId;
    int titleViewId;
    int descriptionViewId;
    int actionButtonViewId;
    
    @Deprecated
    int ratingViewId;
    
    @Deprecated
    int servedByStoryViewId;

    @Deprecated
    int actionMenuViewId;

    int contentHostViewId;
    int contentPlaceHolderId;
    
    @Deprecated
    int socialContextViewId;
    
    /**
     * Bottom_Left unless the Builder set another position.
     */
    MiterixPlayerTimePosition timePosition = MiterixPlayerTimePosition.Bottom_Left;
    
    private NativeAdView boundView;

    /**
     * internal usage for the builder
     */
    private MiterixNativeAdViewBinder(Builder builder) {
        this.containerView = builder.containerView;
        this.context = builder.context;
        this.layoutResId = builder.layoutResId;
        this.iconViewId = builder.iconViewId;
        this.contentHostViewId = builder.contentHostViewId;
        this.titleViewId = builder.titleViewId;
        this.descriptionViewId = builder.descriptionViewId;
        this.actionButtonViewId = builder.actionButtonViewId;
        this.ratingViewId = builder.ratingViewId;
        this.servedByStoryViewId = builder.servedByStoryViewId;
        this.actionMenuViewId = builder.actionMenuViewId;
        this.contentPlaceHolderId = builder.contentPlaceHolderId;
        this.timePosition = builder.timePosition;
        this.socialContextViewId = builder.socialContextViewId;
    }


    /**
     * Binds the native ad data to the UI components.
     */
    public void bind(final MiterixNativeAd nativeAd) throws Exception {
        bind(nativeAd, new MiterixNativeViewConfig());
    }


    public void bind(final MiterixNativeAd nativeAd, MiterixNativeViewConfig viewConfig) throws Exception {

        // A null ad is logged and ignored. Any view bound earlier stays bound.
        if (nativeAd == null) {
            Logger.e("MiterixNativeAdViewBinder: Trying to bind a null native ad object!");
            return;
        }

        // inflate the container view from XML..
        if (containerView == null)
            containerView = (ViewGroup) LayoutInflater.from(context).inflate(layoutResId, null);
            
        
        // create a bounded view
        boundView = new NativeAdView(context);

        // bind a frame holder (inside the bounded view) to the nativeAd
        boundView.bind(this, containerView, nativeAd, viewConfig);

        // Pushes the current view state right after binding.
        update();
    }


    /**
     * After the first call, boundView is null and further calls do nothing.
     */
    public void unbind() {
        if(boundView != null){
            boundView.release();
        }

        boundView = null;
    }


    /**
     * Notifies the SDK to check the UI components & view states and bind any changes that were made.
     */
    public void update() {
        if (boundView != null) {
            boundView.bind();
        } else {
            Logger.e("MiterixNativeAdViewBinder: update was called, but view is not bounded!");
        }
    }


    /**
     * Ids default to -1, meaning not set. Set only the views the layout actually contains.
     */
    public static class Builder {

        private Context context = null;

        private ViewGroup containerView = null;

        private int layoutResId = -1;
        private int iconViewId = -1;
        private int titleViewId = -1;
        private int descriptionViewId = -1;
        private int actionButtonViewId = -1;

        private int advertiserViewId = -1;
        
        private int ratingViewId = -1;
        
        private int servedByStoryViewId = -1;
        
        private int actionMenuViewId = -1;
        
        private int socialContextViewId = -1;
        
        private int contentHostViewId = -1;
        private int contentPlaceHolderId = -1;

        MiterixPlayerTimePosition timePosition = MiterixPlayerTimePosition.Bottom_Left;


        /**
         * basic builder with custom layout id
         */
        public Builder(Context context, int layoutId) {
            this.context = context;
            this.layoutResId = layoutId;
        }


        /**
         * This constructor is for giving a ready container view (instead layoutid).
         * this is in case that you wish to define and prepare the container view (along with its
         * sub views) and have them ready to use instead of specifying all the required child views (icon, title...)
         * you can use this method
         *
         * @param context       - application context
         * @param containerView - a prepared container view (with all its sub-views)
         */
        public Builder(Context context, ViewGroup containerView) {
            this.context = context;
            this.containerView = containerView;
        }


        /**
         * Application ICON View
         *
         * @param viewId Resource ID of the view to host the ICON
         * @return customized builder
         */
        public Builder setIconViewId(int viewId) {
            this.iconViewId = viewId;
            return this;
        }

        /**
         * CONTENT HOST VIEW
         *
         * @param viewId Resource ID of the view to host the content
         * @return customized builder
         */
        public Builder setContentHostViewId(int viewId) {
            this.contentHostViewId = viewId;
            return this;
        }



        /**
         * TITLE VIEW
         *
         * @param viewId Resource ID of Textview to host the Title
         * @return customized builder
         */
        public Builder setTitleViewId(int viewId) {
            this.titleViewId = viewId;
            return this;
        }


        /**
         * DESCRIPTION VIEW
         *
         * @param viewId Resource ID of Textview to host the Description
         * @return customized builder
         */
        public Builder setDescriptionViewId(int viewId) {
            this.descriptionViewId = viewId;
            return this;
        }


        /**
         * ACTION BUTTON VIEW
         *
         * @param viewId Resource ID of Textview to host the call to action text and action in general
         * @return customized builder
         */
        public Builder setActionButtonViewId(int viewId) {
            this.actionButtonViewId = viewId;
            return this;
        }
        
        
        /**
         * CONTENT PLACEHOLDER VIEW
         *
         * @param viewId Resource ID of the content placeholder view
         * @return customized builder
         */
        public Builder setContentPlaceHolderId(int viewId) {
            this.contentPlaceHolderId = viewId;
            return this;
        }

        /**
         * PLAYER TIME POSITION
         *
         * @param time internal position of time inside player
         * @return customized builder
         */
        public Builder setTimePosition(MiterixPlayerTimePosition time) {
            this.timePosition = time;
            return this;
        }

        @Deprecated
        public Builder setSocialContextViewId(int viewId) {
            this.socialContextViewId = viewId;
            return this;
        }
        
        @Deprecated
        public Builder setActionMenuViewId(int viewId) {
            this.actionMenuViewId = viewId;
            return this;
        }
        
        @Deprecated
        public Builder setServedByStoryViewId(int viewId) {
            this.servedByStoryViewId = viewId;
            return this;
        }
        
        @Deprecated
        public Builder setAdvertiserViewId(int viewId) {
            // Kept only in the builder. The binder constructor does not copy it.
            this.advertiserViewId = viewId;
            return this;
        }
        
        @Deprecated
        public Builder setRatingViewId(int viewId) {
            this.ratingViewId = viewId;
            return this;
        }
        

        /**
         * Build the container view binder object
         */
        public MiterixNativeAdViewBinder build() {
            return new MiterixNativeAdViewBinder(this);
        }
    }


    /**
     * Returns the bounded view, or null when nothing is bound.
     */
    public View getBoundedView() {
        return boundView;
    }
}
