/*
 * Acts on the first getQuads that returns List, has no try/catch blocks, takes five arguments and
 * has ModelData fourth; the result for that method is final. Every ThreadLocal.remove() in it must
 * follow a GETSTATIC of this class's kilt$modelData or kilt$renderType. Exactly two such removes,
 * one per field, and exactly two ThreadLocal.set calls are required. Each remove then becomes
 * set(ModelData.EMPTY) or set(null), so the thread-local entry is kept rather than removed.
 */
package org.dorvabex.smooth_fix.performance;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * In getQuads, replaces the ThreadLocal.remove() calls on Kilt's render context fields with a
 * set(...) to a default value (ModelData.EMPTY or null). The fields are recognized by their
 * GETSTATIC owner, descriptor and name.
 */
public final class KiltRenderContextBytecode {
    private KiltRenderContextBytecode() { }

    public static boolean apply(ClassNode node) {
        for (MethodNode method : node.methods) {
            if (!"getQuads".equals(method.name) || !method.desc.endsWith(")Ljava/util/List;") ||
                    !method.tryCatchBlocks.isEmpty()) continue;
            Type[] args = Type.getArgumentTypes(method.desc);
            if (args.length != 5 || !"Lnet/minecraftforge/client/model/data/ModelData;".equals(args[3].getDescriptor())) continue;

            List<MethodInsnNode> destructions = new ArrayList<>();
            Set<String> fields = new HashSet<>();
            int sets = 0;
            for (AbstractInsnNode instruction : method.instructions) {
                // Set calls are counted before the remove filter, so the tally covers every
                // ThreadLocal.set in the method.
                if (!(instruction instanceof MethodInsnNode call) || !"java/lang/ThreadLocal".equals(call.owner)) continue;
                if ("set".equals(call.name) && "(Ljava/lang/Object;)V".equals(call.desc)) sets++;
                if (!"remove".equals(call.name) || !"()V".equals(call.desc)) continue;
                // Skips negative-opcode nodes (labels, line numbers, frames) to reach the
                // instruction that pushed the ThreadLocal.
                AbstractInsnNode previous = call.getPrevious();
                while (previous != null && previous.getOpcode() < 0) previous = previous.getPrevious();
                // A remove whose receiver is anything else fails the whole apply, not just this
                // method.
                if (!(previous instanceof FieldInsnNode field) || field.getOpcode() != Opcodes.GETSTATIC ||
                        !node.name.equals(field.owner) || !"Ljava/lang/ThreadLocal;".equals(field.desc) ||
                        !Set.of("kilt$modelData", "kilt$renderType").contains(field.name)) return false;
                destructions.add(call); fields.add(field.name);
            }
            // Two removes on two distinct fields means exactly one remove per field; e.g. a third
            // set call rejects the method.
            if (sets != 2 || destructions.size() != 2 || fields.size() != 2) return false;

            // Nothing is modified until all checks pass, and the first scan proved that a
            // FieldInsnNode precedes each remove, so this walk and cast cannot fail.
            for (MethodInsnNode call : destructions) {
                AbstractInsnNode previous = call.getPrevious();
                while (previous.getOpcode() < 0) previous = previous.getPrevious();
                FieldInsnNode field = (FieldInsnNode) previous;
                if ("kilt$modelData".equals(field.name)) {
                    // Inserted before the call, the default value sits above the ThreadLocal
                    // receiver, giving the receiver-then-argument order that set(Object) needs.
                    method.instructions.insertBefore(call, new FieldInsnNode(Opcodes.GETSTATIC,
                            "net/minecraftforge/client/model/data/ModelData",
                            "EMPTY", "Lnet/minecraftforge/client/model/data/ModelData;"));
                } else {
                    method.instructions.insertBefore(call, new InsnNode(Opcodes.ACONST_NULL));
                }
                method.instructions.set(call, new MethodInsnNode(Opcodes.INVOKEVIRTUAL,
                        "java/lang/ThreadLocal", "set", "(Ljava/lang/Object;)V", false));
            }
            // The new set call needs the receiver and its argument on the stack together, so at
            // least two slots are required.
            method.maxStack = Math.max(method.maxStack, 2);
            return true;
        }
        return false;
    }
}
