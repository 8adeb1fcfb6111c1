package com.dalvozo.ui;

/*
 * Build scaffolding, not app code: BaseActivity names ChatRoomActivity, whose own file
 * (src/main/java/com/dalvozo/ui/ChatRoomActivity.java) is still on the pom's exclude list. This
 * type-only placeholder lets the included files compile; javac sees it only through the pom's
 * -sourcepath. It is deleted, with that -sourcepath, when ChatRoomActivity.java compiles.
 */
public class ChatRoomActivity extends BaseActivity {
}
