/*
 * Patches a class's onBake method in place. It first requires exactly one onBake with the registry
 * descriptor. It then scans that method for exactly one no-argument virtual call to the given
 * owner and method, and checks the total call count, the single RETURN and the fingerprint. Only
 * when all checks pass does it swap that call for a static counter call and insert a
 * rebuild-then-count sequence before the RETURN. Every false result is returned before the
 * instruction list is modified.
 */
package org.dorvabex.smooth_fix.performance;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Replaces the block state cache initialization in Kilt's onBake with a counter call and rebuilds
 * the ModernFix block state cache once before the method returns. Jumps are fingerprinted by the
 * position of their target instruction.
 */
public final class KiltRegistryCacheBytecode {
    /**
     * Hash that fingerprint(onBake) must equal; any other value makes apply return false without
     * patching.
     */
    public static final int EXPECTED_FINGERPRINT = 1_725_649_481;

    private KiltRegistryCacheBytecode() { }

    public static boolean apply(ClassNode node, String cacheOwner, String cacheMethod) {
        MethodNode onBake = null;
        for (MethodNode method : node.methods)
            if ("onBake".equals(method.name) && "(Lnet/minecraftforge/registries/IForgeRegistryInternal;Lnet/minecraftforge/registries/RegistryManager;)V".equals(method.desc)) {
                // A second onBake with the same descriptor makes the target ambiguous, so the
                // method returns false rather than pick one.
                if (onBake != null) return false; onBake = method;
            }
        if (onBake == null) return false;

        MethodInsnNode targetCall = null;
        AbstractInsnNode targetReturn = null;
        int count = 0;
        int returns = 0;
        // One pass counts every method call, records the lone matching cache call and counts
        // RETURN opcodes; targetReturn ends as the last RETURN seen.
        for (AbstractInsnNode instruction = onBake.instructions.getFirst(); instruction != null; instruction = instruction.getNext()) {
            if (instruction instanceof MethodInsnNode call) {
                count++;
                // After a successful apply the method contains a BlockStateCacheHandler call, so
                // this check makes a second apply on the same method return false instead of
                // adding a second rebuild.
                if ("org/embeddedt/modernfix/blockstate/BlockStateCacheHandler".equals(call.owner)) return false;
                if (call.owner.equals(cacheOwner) && call.name.equals(cacheMethod) && "()V".equals(call.desc)
                        && call.getOpcode() == Opcodes.INVOKEVIRTUAL) {
                    if (targetCall != null) return false;
                    targetCall = call;
                }
            }
            if (instruction.getOpcode() == Opcodes.RETURN) { returns++; targetReturn = instruction; }
        }
        // Exactly thirteen calls and one RETURN pin the method's shape. With a single RETURN, the
        // inserted rebuild runs on every normal exit, but not when an exception leaves the method.
        if (targetCall == null || returns != 1 || count != 13 || fingerprint(onBake) != EXPECTED_FINGERPRINT) return false;

        // deferred takes one Object and returns void, so the receiver that the virtual ()V call
        // would have consumed becomes its argument. Stack depth is unchanged and no extra
        // instructions are needed.
        onBake.instructions.set(targetCall, new MethodInsnNode(Opcodes.INVOKESTATIC,
                "org/dorvabex/smooth_fix/performance/KiltRegistryCacheCounters", "deferred", "(Ljava/lang/Object;)V", false));
        InsnList invalidation = new InsnList();
        // ICONST_0 supplies false for rebuildParallel's boolean parameter; the invalidated counter
        // after it runs only if the rebuild returns normally.
        invalidation.add(new InsnNode(Opcodes.ICONST_0));
        invalidation.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                "org/embeddedt/modernfix/blockstate/BlockStateCacheHandler",
                "rebuildParallel", "(Z)V", false));
        invalidation.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                "org/dorvabex/smooth_fix/performance/KiltRegistryCacheCounters", "invalidated", "()V", false));
        onBake.instructions.insertBefore(targetReturn, invalidation);
        return true;
    }

    /**
     * Appends one token per real instruction (opcode, ':', operands, ';') and returns the String
     * hash. Labels, line numbers and frames have negative opcodes and are skipped. Owners under
     * net/minecraft/ collapse to MC with name M or F, and net/minecraft types inside descriptors
     * become LMC;, so those names do not affect the hash.
     */
    public static int fingerprint(MethodNode method) {
        StringBuilder value = new StringBuilder();
        for (AbstractInsnNode instruction : method.instructions) {
            if (instruction.getOpcode() < 0) continue;
            value.append(instruction.getOpcode()).append(':');
            if (instruction instanceof VarInsnNode var) value.append(var.var);
            if (instruction instanceof IntInsnNode number) value.append(number.operand);
            if (instruction instanceof MethodInsnNode call) {
                boolean minecraft = call.owner.startsWith("net/minecraft/");
                value.append(minecraft ? "MC" : call.owner).append(minecraft ? "M" : call.name)
                        .append(call.desc.replaceAll("Lnet/minecraft/[^;]+;", "LMC;"));
            }
            if (instruction instanceof FieldInsnNode field) {
                boolean minecraft = field.owner.startsWith("net/minecraft/");
                value.append(minecraft ? "MC" : field.owner).append(minecraft ? "F" : field.name)
                        .append(field.desc.replaceAll("Lnet/minecraft/[^;]+;", "LMC;"));
            }
            if (instruction instanceof TypeInsnNode type) value.append(type.desc.startsWith("net/minecraft/") ? "MC" : type.desc);
            if (instruction instanceof LdcInsnNode constant) value.append(constant.cst);
            // A jump target is encoded as the count of real instructions before its label; e.g. a
            // label placed after the first four real instructions adds 4.
            if (instruction instanceof JumpInsnNode jump) {
                int ordinal = 0;
                for (AbstractInsnNode earlier = method.instructions.getFirst(); earlier != null && earlier != jump.label; earlier = earlier.getNext())
                    if (earlier.getOpcode() >= 0) ordinal++;
                value.append(ordinal);
            }
            value.append(';');
        }
        return value.toString().hashCode();
    }
}
