/*
 * Reports whether benchmark frames may be rendered: both client checks must pass and the window
 * must be focused and not minimized.
 */
package org.dorvabex.smooth_fix.benchmark;

import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

public final class BenchmarkRenderFocus {
    private BenchmarkRenderFocus() {}

    public static boolean valid(class_310 client) {
        if (!client.method_18854() || !client.method_1569()) return false;
        long handle = client.method_22683().method_4490();
        // A zero handle means there is no window to query.
        return handle != 0L
            && GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_FOCUSED) == GLFW.GLFW_TRUE
            && GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_ICONIFIED) == GLFW.GLFW_FALSE;
    }
}
