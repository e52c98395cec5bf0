// Stand-in for the game's native camera library libNativeCameraMobile (renderer side): CameraManager's
// two native methods keep the texture they were given and each frame (shutter, ISO) they were told of.
// A test may give it work to run when the texture is registered, as the renderer does its own.
package stubs;

import android.graphics.SurfaceTexture;

import com.solderel.NativeCameraMobile.CameraManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(CameraManager.class)
public class ShadowNativeCameraMobile
{
    public static volatile SurfaceTexture texture;

    /** Each frame told, as {exposure (shutter denominator), iso}. */
    public static final List<long[]> frames = new CopyOnWriteArrayList<>();

    /** Run when the texture is registered, if set. */
    public static volatile Runnable onRegister;

    @Implementation
    protected void RegisterSurfaceTexture(SurfaceTexture surfaceTexture)
    {
        texture = surfaceTexture;
        if (onRegister != null)
        {
            onRegister.run();
        }
    }

    @Implementation
    protected void FrameReady(long exposure, long iso)
    {
        frames.add(new long[] {exposure, iso});
    }

    public static void reset()
    {
        texture = null;
        frames.clear();
        onRegister = null;
    }
}
