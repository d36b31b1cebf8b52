/*
 * Nokia-style full-screen canvas built on the key-translating FullCn base.
 */
package com.nokia.mid.ui;

import com.telrivia.fullscreen.FullCn;

public abstract class FullCanvas extends FullCn {
	protected FullCanvas() {
		super();
		setFullScreenMode(true);
	}
}
