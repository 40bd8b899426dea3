package com.zallanex.smgl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Part of the native engine's stand-in (see ShadowSmglJni): SmglSdlActivity's native
 * setSdlContext, which hands the context to the engine.
 */
@Implements(SmglSdlActivity.class)
public class ShadowSmglSdlActivity extends ShadowActivity {
    @Implementation
    protected static void setSdlContext(Object context) {
        ShadowSmglJni.context = context;
        ShadowSmglJni.record("setSdlContext", context);
    }
}
