/*
 * Opens a camera2 device on a private handler thread and streams its preview into a SurfaceTexture
 * built on a GL texture id from the caller, reporting each frame's shutter speed and ISO to native
 * code through FrameReady. Callers set the texture with SetTexture, pick a lens with FindCameraID,
 * then call OpenCamera, whose device callback runs SetupPreview, whose session callback starts a
 * repeating preview request. A one-permit semaphore is held from OpenCamera until a device state
 * callback fires, so CloseCamera waits for an open in progress before closing the device. The
 * exposure compensation set with SetExposure is read only when a capture session is configured.
 */
package com.solderel.NativeCameraMobile;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("RedundantThrows")
public class CameraManager
{
    // Video Interface
    private String mCameraID;
    private int mCameraAngle;

    /**
     * Loads the library that backs the two native methods below; it must run before either is
     * called.
     */
    static
    {
        System.loadLibrary("NativeCameraMobile");
    }

    /**
     * Hands the preview SurfaceTexture to native code; called once, when the texture is first
     * created.
     */
    private native void RegisterSurfaceTexture(SurfaceTexture texture);

    /**
     * Called for each completed capture with the shutter speed as a reciprocal of seconds and the
     * ISO.
     */
    private native void FrameReady(long exposure, long iso);

    /**
     * One permit: taken by OpenCamera or CloseCamera and returned by a device state callback or by
     * CloseCamera itself.
     */
    private Semaphore mLock;

    private int mTextureID;

    private boolean mCameraOpen;

    private long mExposure;
    private int mISO;
    /**
     * Compensation step in EV per unit, filled from the camera characteristics in onConfigured.
     */
    private double mExposureStep;

    /**
     * Requested compensation in EV; divided by mExposureStep to get the device's integer units.
     */
    private float mExposureCompensation;

    public CameraManager(Activity activity)
    {
        mLock = new Semaphore(1);
        mCameraID = "";
        mCameraAngle = 0;
        mTextureID = 0;
        mCameraOpen = false;

        // mExposure and mISO hold defaults of 15 ms and ISO 300.
        mExposure = 15000000L;
        mISO = 300;
        mExposureStep = 0.0;
        mExposureCompensation = -2.0f;

        // The system camera2 service, distinct from this class of the same simple name.
        mCamManager = (android.hardware.camera2.CameraManager) activity.getBaseContext().getSystemService(Context.CAMERA_SERVICE);

        // Device, session and capture callbacks all run on this thread's looper through mHandler.
        mThread = new HandlerThread("CameraThread");
        mThread.start();

        mHandler = new Handler(mThread.getLooper());

        // getRotation gives the Surface.ROTATION_* index, 0 to 3, and getJpegOrientation takes degrees.
        mDeviceOrientation = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        Log.v(TAG, "Device orientation : " + mDeviceOrientation);
    }

    public void SetTexture(int id)
    {
        Log.v(TAG, "Setting Texture : " + id);
        mTextureID = id;
    }

    public int GetCameraAngle()
    {
        return mCameraAngle;
    }

    /**
     * Takes effect only at the next session configuration, that is after the next OpenCamera.
     */
    public void SetExposure(float exposure)
    {
        mExposureCompensation = exposure;
    }

    /**
     * Example: sensor 90, device 90 on a back lens gives (90 + 90 + 360) % 360 = 180; on a front
     * lens the device angle is negated, giving (90 - 90 + 360) % 360 = 90.
     */
    private int getJpegOrientation(CameraCharacteristics c, int deviceOrientation)
    {
        if (deviceOrientation == android.view.OrientationEventListener.ORIENTATION_UNKNOWN) return 0;
        int sensorOrientation = c.get(CameraCharacteristics.SENSOR_ORIENTATION);

    // Round device orientation to a multiple of 90
        deviceOrientation = (deviceOrientation + 45) / 90 * 90;

    // Reverse device orientation for front-facing cameras
        boolean facingFront = c.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
        if (facingFront) deviceOrientation = -deviceOrientation;

    // Calculate desired JPEG orientation relative to camera orientation to make
    // the image upright relative to the device orientation
        return (sensorOrientation + deviceOrientation + 360) % 360;
    }

    /**
     * Front accepts any lens not facing back and back accepts any lens not facing front, so an
     * external lens qualifies either way; the first match wins. If none matches, the method still
     * returns true and mCameraID keeps its earlier value.
     */
    public boolean FindCameraID(boolean front)
    {
        try
        {
            String[] lst = mCamManager.getCameraIdList();

            for (String cID : lst)
            {
                CameraCharacteristics characteristics = mCamManager.getCameraCharacteristics(cID);

                if (front)
                {
                    if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK)
                    {
                        continue;
                    }
                }
                else
                {
                    if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT)
                    {
                        continue;
                    }
                }

                Size[] sizes = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(SurfaceTexture.class);
                for (int i = 0; i < sizes.length; i++)
                {
                    Log.v(TAG, "Size [" + i + "] : " + sizes[i].toString());
                }

                // The angle uses the display rotation captured in the constructor, not a later
                // one.
                mCameraAngle = getJpegOrientation(characteristics, mDeviceOrientation);
                Log.v(TAG, "Camera orientation : " + mCameraAngle);
                Log.v(TAG, "Camera ID : " + cID);
                mCameraID = cID;
                break;
            }

            return true;
        }
        catch (Exception ignored)
        {
            // Any failure, including a missing stream map, clears the id so OpenCamera refuses to
            // run.
            mCameraID = "";
            return false;
        }
    }

    public boolean OpenCamera()
    {
        // Closes any device from an earlier open first, which also waits for that open's callback.
        CloseCamera();

        Log.v(TAG, "Prepare Opening Camera : " + mCameraID);

        if (mCameraID.isEmpty())
            return false;

        try
        {
            // On success the permit stays held and is released by onOpened, onDisconnected or
            // onError; on a five-second timeout the method returns false without opening.
            if (mLock.tryAcquire(5000L, TimeUnit.MILLISECONDS))
            {
                Log.v(TAG, "Opening Camera");
                mCamManager.openCamera(mCameraID, mCameraStateCallback, mHandler);

                return true;
            }
        }
        catch (CameraAccessException ignored)
        {
            Log.v(TAG, "Camera Access Exception");
            // openCamera failed, so no state callback will arrive to return the permit.
            mLock.release();
        }
        catch (InterruptedException ex)
        {
            Log.v(TAG, "Interrupted Exception");
        }
        catch (SecurityException ex)
        {
            Log.v(TAG, "Security Exception");
            mLock.release();
        }

        return false;
    }

    public void CloseCamera()
    {
        Log.v(TAG, "Close Camera");
        mCameraOpen = false;

        try
        {
            // Blocks until any open in progress has reported back, so the device it sets is the
            // one closed here.
            mLock.acquire();
            if (null != mCameraDevice)
            {
                mCameraDevice.close();
                mCameraDevice = null;
            }

        }
        catch (InterruptedException ignored)
        {

        }
        finally
        {
            mLock.release();
        }
    }

    // ------------------------------------------------------------
    // Video

    private String TAG = "FRIMA";

    private android.hardware.camera2.CameraManager mCamManager;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    private CaptureRequest.Builder mRequest;

    private HandlerThread mThread;
    private Handler mHandler;

    private int mDeviceOrientation = 0;

    private void SetupPreview() {
        Log.v(TAG, "Setup Preview");

        // Without a texture id no surface can be made; the device stays open with no session.
        if (mTextureID == 0)
            return;

        try
        {
            Log.v(TAG, "Setup Preview - Creating Surface Texture : " + mTextureID);
            // The SurfaceTexture is made once and reused by later opens, so native code registers
            // it only once.
            if (mSurfaceTexture == null)
            {
                mSurfaceTexture = new SurfaceTexture(mTextureID);
                mSurfaceTexture.setDefaultBufferSize(1280, 720);
                RegisterSurfaceTexture(mSurfaceTexture);
            }

            Surface surface = new Surface(mSurfaceTexture);

            mRequest = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mRequest.addTarget(surface);

            //Create CaptureSession
            mCameraDevice.createCaptureSession(Arrays.asList(surface), mCaptureStateCallback, null);

            Log.v(TAG, "Capture Session Created");
        }
        catch (CameraAccessException e) {
            Log.v(TAG, "Exception");
        }
    }

    private SurfaceTexture mSurfaceTexture;

    // Capture Session
    private final CameraCaptureSession.StateCallback mCaptureStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            Log.v(TAG, "Capture Session Working");
            // The device may have been closed or lost while the session was being configured.
            if (mCameraDevice == null) {
                return;
            }

            mCaptureSession = session;

            int newExp = 0;

            try
            {
                CameraCharacteristics characteristics = mCamManager.getCameraCharacteristics(mCameraID);
                int minExp = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE).getLower();
                Log.v(TAG, "EXP!" + "Min Exposure is : " + minExp);

                mExposureStep = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).doubleValue();
                Log.v(TAG, "EXP!" + "Step is : " + mExposureStep);

                // Example: -2.0 EV with a 1/3 step gives -6 after truncation toward zero, then
                // raised to the range's lower bound if below it; if reading the characteristics
                // fails, newExp stays 0.
                newExp = (int)(mExposureCompensation / mExposureStep);
                // Clamp to the lowest supported compensation
                if (newExp < minExp)
                {
                    newExp = minExp;
                }

                Log.v(TAG, "EXP! Setting Exposure : " + mExposureCompensation);

            }
            catch (CameraAccessException ignored)
            {
            }

            mRequest.set(CaptureRequest.CONTROL_AE_LOCK, false);
            mRequest.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            mRequest.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range.create(15, 30));
            mRequest.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, newExp);
            mRequest.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
            mRequest.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

            try {
                // Each completed frame of this repeating request reaches mSessionCaptureCallback
                // on the camera thread.
                mCaptureSession.setRepeatingRequest(mRequest.build(), mSessionCaptureCallback, mHandler);
            } catch (CameraAccessException e) {
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session)
        {
            Log.v(TAG, "Capture Session Failed");
        }
    };

    private CameraCaptureSession.CaptureCallback mSessionCaptureCallback = new CameraCaptureSession.CaptureCallback() {

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            Integer iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
            if (iso != null)
            {
                // Exposure time is in nanoseconds, so 33,333,333 ns gives 30, meaning 1/30 s.
                long speed = 1000000000L / result.get(CaptureResult.SENSOR_EXPOSURE_TIME);

                FrameReady(speed, iso);
            }
            else
            {
                // Without an ISO in the result, fixed values of 300 are reported in place of the
                // measured ones.
                FrameReady(300L, 300L);
            }
        }
    };

    private final CameraDevice.StateCallback mCameraStateCallback = new CameraDevice.StateCallback()
    {
        @Override
        public void onOpened(CameraDevice camera)
        {
            Log.v(TAG, "Camera Open");
            mCameraDevice = camera;
            SetupPreview();
            mCameraOpen = true;
            // Returns the permit taken in OpenCamera once the device is set up, so a CloseCamera
            // waiting for it closes this device. Each of the three callbacks releases it once per
            // open.
            mLock.release();
        }

        @Override
        public void onDisconnected(CameraDevice camera)
        {
            Log.v(TAG, "Camera Disconnect");
            // Returns the permit for a failed or lost open so a later OpenCamera or CloseCamera is
            // not blocked.
            mLock.release();
            camera.close();
            mCameraDevice = null;
            mCameraOpen = false;
        }

        @Override
        public void onError(CameraDevice camera, int error)
        {
            Log.v(TAG, "Camera Error");
            mLock.release();
            camera.close();
            mCameraDevice = null;
            mCameraOpen = false;
        }
    };
}
