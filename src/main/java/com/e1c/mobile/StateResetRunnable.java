/*
 * Sets the started flag of every channel in the owner's registry. Mode 0 clears the flag. For each
 * channel whose header has a nonzero session id, it also sends a 6-byte message of two fixed
 * shorts followed by that id, then resets the channel's paused and dirty flags and its header. Any
 * other mode sets started on all channels.
 */
package com.e1c.mobile;

import java.nio.ByteBuffer;
import java.util.Iterator;

public final class StateResetRunnable implements Runnable
{
	public final int mode;
	public final ChannelRegistry owner;

	public StateResetRunnable(ChannelRegistry registry, int mode)
	{
		this.mode = mode;
		owner = registry;
	}

	@Override
	public final void run()
	{
		switch (mode)
		{
		case 0:
			Iterator<TileStreamChannel> iterator = owner.channels.iterator();
			while (iterator.hasNext())
			{
				TileStreamChannel channel = iterator.next();
				channel.started = false;
				short handle = channel.currentHeader.sessionId;
				if (handle != 0)
				{
					// Three shorts fill the 6 bytes in the buffer's default big-endian order.
					ByteBuffer buffer = ByteBuffer.allocateDirect(6);
					buffer.putShort((short)7169);
					buffer.putShort((short)1);
					buffer.putShort(handle);
					channel.sendBuffer(buffer);
					channel.paused = false;
					channel.dirty = false;
					channel.currentHeader = new ChannelState();
				}
			}
			return;
		default:
			iterator = owner.channels.iterator();
			while (iterator.hasNext())
				iterator.next().started = true;
		}
	}
}
