/*
 * Java agent that, only when a system property enables it, rewrites one named class as it loads.
 * In that class's getClassInfo(Path) method, the static Files.newInputStream call is redirected to
 * ConsumedClassStream.open. patch first requires the SHA-256 of the incoming bytes to equal a
 * fixed digest, then exactly one matching call site. Either failure throws; the transformer then
 * logs it and returns null, so the class loads unchanged.
 */
package org.dorvabex.smooth_fix.bootstrap.agent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.MessageDigest;
import java.security.ProtectionDomain;
import java.util.HexFormat;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/** KILT bytecode opening replaced after verifying the exact audited class hash. */
public final class BootstrapLeakAgent {
    public static final String TARGET = "xyz/bluspring/kilt/loader/asm/OverridingMethodWrappers";
    public static final String AUDITED_SHA256 =
            "4db995bc01e4f76a29befb42a3a0e07f7f9ce4d33f76acb1faa70561638c6621";

    public static void premain(String args, Instrumentation instrumentation) {
        // Boolean.getBoolean is true only when the property holds "true", ignoring case; if it is
        // absent or anything else, no transformer is registered.
        boolean enabled = Boolean.getBoolean("smoothfix.experimental.kiltBootstrapStreamClosure");
        System.out.println("R3_BOOTSTRAP_STREAM_AGENT enabled=" + enabled
                + " (experimental, not a release default)");
        if (!enabled) return;
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefinedClass,
                                    ProtectionDomain domain, byte[] bytes) {
                // Returning null from a ClassFileTransformer means no change; names arrive in
                // internal slash form, matching TARGET.
                if (!TARGET.equals(name)) return null;
                try {
                    return patch(bytes);
                } catch (Throwable thrown) {
                    System.err.println("R3_BOOTSTRAP_STREAM_AGENT REJECTED "
                            + thrown.getClass().getSimpleName() + ": "
                            + thrown.getMessage());
                    return null;
                }
            }
        });
    }

    public static byte[] patch(byte[] bytes) throws Exception {
        // The digest covers the exact incoming bytes as lowercase hex, so any byte difference in
        // the class rejects the patch.
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        if (!hash.equals(AUDITED_SHA256)) {
            throw new IllegalArgumentException("Unaudited class hash " + hash);
        }
        ClassNode node = new ClassNode();
        // Parsing with flags 0 keeps frames and debug information exactly as read.
        new ClassReader(bytes).accept(node, 0);
        int changed = 0;
        for (MethodNode method : node.methods) {
            if (!method.name.equals("getClassInfo")
                    || !method.desc.equals("(Ljava/nio/file/Path;)Lorg/objectweb/asm/tree/ClassNode;")) continue;
            for (var instruction : method.instructions) {
                if (instruction instanceof MethodInsnNode call
                        && call.getOpcode() == Opcodes.INVOKESTATIC
                        && call.owner.equals("java/nio/file/Files")
                        && call.name.equals("newInputStream")
                        && call.desc.equals("(Ljava/nio/file/Path;[Ljava/nio/file/OpenOption;)Ljava/io/InputStream;")) {
                    // Only the owner and name change and the descriptor stays the same, so open
                    // must be static, take (Path, OpenOption[]) and return InputStream.
                    call.owner = "org/dorvabex/smooth_fix/bootstrap/agent/ConsumedClassStream";
                    call.name = "open";
                    changed++;
                }
            }
        }
        // Finding zero matching calls or more than one aborts, so a class that does not have
        // exactly one audited call site is never partly rewritten.
        if (changed != 1) throw new IllegalStateException("Expected one audited opening, found " + changed);
        // Writing with flags 0 recomputes no frames or max sizes; this holds because the swapped
        // call has an identical descriptor and stack effect.
        ClassWriter writer = new ClassWriter(0);
        node.accept(writer);
        System.out.println("R3_BOOTSTRAP_STREAM_AGENT transformed=1 auditedSha256=" + hash);
        return writer.toByteArray();
    }
}
