package com.dalvozo.app.im.engine;

/** Why a chat session could not be created (IChatSessionListener.onChatSessionCreateError). */
public class ImErrorInfo {
}
