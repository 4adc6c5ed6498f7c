package testutil;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

/**
 * What the device does for a view tree that Robolectric does not: finds views by type and gives a video's texture
 * its surface.
 */
public final class Views {

    private Views() {
    }

    /** The first view of the given type in the tree, depth first, or null. */
    public static <T> T find(View view, Class<T> type) {
        // The given view itself is checked before its children.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Gives the first texture view in the tree a surface, as the device's compositor would. */
    public static void giveSurface(View root) {
        // Throws NullPointerException when the tree has no texture view or the view has no
        // listener.
        TextureView texture = find(root, TextureView.class);
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        // The listener is called directly, with a 300 by 200 size.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 300, 200);
    }
}
