/*
 * One chat line: whether it came in from the other user, its time as text, and its content, kept
 * in plain fields with getters and setters.
 */
package com.app.hered;

/**
 * One chat line.
 */
public class ChatEntity {
	private boolean isComeMsg;
	private String chatTime;
	private String content;

	public boolean isComeMsg() {
		return isComeMsg;
	}

	public void setComeMsg(boolean isComeMsg) {
		this.isComeMsg = isComeMsg;
	}

	public String getChatTime() {
		return chatTime;
	}

	public void setChatTime(String chatTime) {
		this.chatTime = chatTime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
