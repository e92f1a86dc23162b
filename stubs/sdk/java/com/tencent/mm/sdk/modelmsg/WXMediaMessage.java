/*
 * Stand-in for the WeChat SDK's WXMediaMessage (sharing service, not rebuilt): the message a
 * share request carries.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

	/** What a message carries, e.g. a WXTextObject. */
	public interface IMediaObject {
	}

	public IMediaObject mediaObject;
	public String description;
}
