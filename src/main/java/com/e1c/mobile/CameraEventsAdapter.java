/*
 * Implements five camera event callbacks as final methods that do nothing, so subclasses cannot
 * override them; the class is abstract, which leaves any other handler methods of the interface to
 * subclasses.
 */
package com.e1c.mobile;

import org.webrtc.CameraVideoCapturer;

public abstract class CameraEventsAdapter
        implements CameraVideoCapturer.CameraEventsHandler
{
    @Override
    public final void onCameraError(String errorDescription)
    {

    }

    @Override
    public final void onCameraDisconnected()
    {

    }

    @Override
    public final void onCameraFreezed(String errorDescription)
    {

    }

    @Override
    public final void onCameraOpening(String cameraName)
    {

    }

    @Override
    public final void onCameraClosed()
    {

    }
}
