package org.fenvavia.ngn.media;

import java.nio.ByteBuffer;

/**
 * Common methods of a media consumer.
 */
public interface NgnConsumerable 
{
	/**
	 * Check if the consumer is ready.
	 * @return true if the consumer is ready, otherwise false
	 */
	public boolean isReady();

	/**
	 * Checks whether the consumer is destroyed
	 * @return true if the consumer is destroyed, otherwise false
	 */
	public boolean isDestroyed();
	
	/**
	 * Hands media data to the consumer.
	 */
	public void setBuffer(ByteBuffer buffer, int size, int offset);
	
	/**
	 * Requests the consumer to refresh its content.
	 */
	public void requestRender();
}
