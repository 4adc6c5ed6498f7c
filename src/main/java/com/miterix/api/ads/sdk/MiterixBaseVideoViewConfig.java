package com.miterix.api.ads.sdk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The base video configurations for video renderers
 * You should not use this class directly
 */
public abstract class MiterixBaseVideoViewConfig {

    public static enum OverlayMode {
        /** Default */
        Outside, Inside
    }

    boolean enabled = false;
    /**
     * Colors are packed ARGB ints (0xAARRGGBB). The leading ff makes both default progress bar
     * colors fully opaque.
     */
    int progressBarBackgroundColor = 0xff6e6e6e;
    int progressBarSecondaryColor = 0xffffa800;
    Map<MiterixPlayerTimePosition, MiterixVideoPlayerOverlay> overlays;
    OverlayMode overlayMode;
    /**
     * A themeColor of -1 means no theme color was chosen. The constructor starts themeColor at
     * this value. backgroundThemeColor has no such marker and starts at 0.
     */
    int noValue = -1; //used to signify default theme color

    private int themeColor;
    private int backgroundThemeColor;

    /**
     * The constructor is package-private, so only subclasses in this package can create a config.
     * Every instance starts with the four default corners filled.
     */
    MiterixBaseVideoViewConfig() {
        overlays = new HashMap<MiterixPlayerTimePosition, MiterixVideoPlayerOverlay>();

        //set defaults
        overlays.put(MiterixPlayerTimePosition.Top_Left, MiterixVideoPlayerOverlay.Mute_Button);
        overlays.put(MiterixPlayerTimePosition.Top_Right, MiterixVideoPlayerOverlay.Skip_Close_Overlay);
        overlays.put(MiterixPlayerTimePosition.Bottom_Left, MiterixVideoPlayerOverlay.Remaining_Time_Countdown);
        overlays.put(MiterixPlayerTimePosition.Bottom_Right, MiterixVideoPlayerOverlay.Action_Button);
        // Outside is the mode used until setOverlayMode or setOverlayModeInside is called.
        overlayMode = OverlayMode.Outside;

        themeColor = noValue; //default
    }

    /**
     * Sets the color to be used by the player's progress bar
     *
     * @param backgroundColor - The background color to be used by the progress bar
     * @param secondaryColor - Used by the progress bar as it progresses along the ad's period
     */
    public void setProgressBarColors(int backgroundColor, int secondaryColor) {
        // Both colors are stored as given, with no range or alpha check.
        this.progressBarBackgroundColor = backgroundColor;
        this.progressBarSecondaryColor = secondaryColor;
    }

    /**
     * Returns the progress bar background color from your config
     * @return
     */
    public int getProgressBarBackgroundColor(){
        return progressBarBackgroundColor;
    }

    /**
     * Returns the progress bar secondary color (running progress status) from your config
     * @return
     */
    public int getProgressBarSecondaryColor(){
        return progressBarSecondaryColor;
    }

    /**
     * Sets the requested Overlays for the player. You can choose between Custom and Default overlays.
     * <p>
     * Please note:
     * <li> We only require you give us the corresponding overlay for the position you'd like it at and also that each corner will receive a unique overlay. </li>
     * <li> If no new overlay has been set using this function, or a faulty configuration has been received, we will use the default overlays.</li>
     *
     * @param topLeftOverlay - The overlay top left position.
     * @param topRightOverlay - The overlay top right position.
     * @param bottomLeftOverlay - The overlay bottom left position.
     * @param bottomRightOverlay - The overlay bottom right position.
     */
    public void setRequestedOverlays(MiterixVideoPlayerOverlay topLeftOverlay, MiterixVideoPlayerOverlay topRightOverlay,
                                     MiterixVideoPlayerOverlay bottomLeftOverlay, MiterixVideoPlayerOverlay bottomRightOverlay) {

        //all parameters must be non null
        if(topLeftOverlay == null || topRightOverlay == null || bottomLeftOverlay == null || bottomRightOverlay == null) {
            // If any single corner is null, the whole call is dropped. No corner is updated on its
            // own.
            Logger.d("VideoViewConfig: setRequestedOverlays received null! All placements must be provided. ignoring, and using default placements instead");
        } else {
            Map<MiterixPlayerTimePosition, MiterixVideoPlayerOverlay> newOverlays = new HashMap<MiterixPlayerTimePosition, MiterixVideoPlayerOverlay>();
            Set<MiterixVideoPlayerOverlay> set = new HashSet<MiterixVideoPlayerOverlay>();
            newOverlays.put(MiterixPlayerTimePosition.Top_Left, topLeftOverlay);
            set.add(topLeftOverlay);
            // The set holds the overlays already placed, so each check rejects a value that
            // repeats any earlier corner. For example, Mute_Button given for both top left and
            // bottom right is caught only at the last check. A rejected call returns before
            // overlays is touched.
            if(set.contains(topRightOverlay)) {
                Logger.d("VideoViewConfig: setRequestedOverlays received " + topRightOverlay + " twice! Each corner must receive a unique overlay. Ignoring and forcing default layout");
                return;
            }
            newOverlays.put(MiterixPlayerTimePosition.Top_Right, topRightOverlay);
            set.add(topRightOverlay);
            if(set.contains(bottomLeftOverlay)) {
                Logger.d("VideoViewConfig: setRequestedOverlays received " + bottomLeftOverlay + " twice! Each corner must receive a unique overlay. Ignoring and forcing default layout");
                return;
            }
            newOverlays.put(MiterixPlayerTimePosition.Bottom_Left, bottomLeftOverlay);
            set.add(bottomLeftOverlay);
            if(set.contains(bottomRightOverlay)) {
                Logger.d("VideoViewConfig: setRequestedOverlays received " + bottomRightOverlay + " twice! Each corner must receive a unique overlay. Ignoring and forcing default layout");
                return;
            }
            newOverlays.put(MiterixPlayerTimePosition.Bottom_Right, bottomRightOverlay);

            // This is reached only after all four corners are non-null and distinct. A rejected
            // call therefore leaves the current layout in place, whether that is the defaults or
            // an earlier accepted one.
            overlays.clear();
            overlays = newOverlays;
        }
    }

    /** This method gets an overlay and returns the position it's configured to be in using the configurations you passed.
     *
     * @param overlay - the overlay we want it's position
     * @return - the position, or null if the overlay is not configured
     */
    MiterixPlayerTimePosition getOverlayPosition(MiterixVideoPlayerOverlay overlay) {
        // The map has at most four entries. Accepted layouts never repeat a value, so at most one
        // position can match. A null argument or an overlay that is not placed falls through to
        // null.
        Set<MiterixPlayerTimePosition> positions = overlays.keySet();
        for(MiterixPlayerTimePosition position : positions) {
            MiterixVideoPlayerOverlay currOverlay = overlays.get(position);
            if(currOverlay.equals(overlay)){
                return position;
            }
        }

        return null;
    }

    /**
     * Sets the color to be used by the Overlay
     * @param themeColor - Request color for the overlay.
     */
    public void setThemeColor(int themeColor) {
        this.themeColor = themeColor;
    }

    /**
     * Returns the theme color set by the user
     *
     * @return
     */
    public int getThemeColor(){
        return themeColor;
    }

    public void setBackgroundThemeColor(int backgroundThemeColor) {
        this.backgroundThemeColor = backgroundThemeColor;
    }

    public int getBackgroundThemeColor() {
        return backgroundThemeColor;
    }

    /**
     * Returns the set overlay background color
     *
     * @return
     */
    public int getOverlayBackgroundColor(){
        return themeColor;
    }

    /**
     * Returns if the overlay mode is set to be inside or outside the window
     *
     * @return
     */
    public boolean isOverlayModeInside() {
        return this.overlayMode == OverlayMode.Inside;
    }

    /**
     * Set the overlay mode to be inside the window
     *
     */
    public void setOverlayModeInside() {
        setOverlayMode(OverlayMode.Inside);
    }

    /**
     * Set the overlay mode to be inside or outside the window
     *
     * @param overlayMode
     */
    public void setOverlayMode(OverlayMode overlayMode) {
        // Null is stored as given. isOverlayModeInside then returns false, the same result as
        // Outside.
        this.overlayMode = overlayMode;
    }
}
