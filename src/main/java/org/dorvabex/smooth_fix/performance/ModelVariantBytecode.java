/*
 * Finds two methods in the given class: the serializer, which maps Map to String, and the model
 * method. For the model method it prefers a descriptor ending in a class_1091 return and falls
 * back to any same-named method with two arguments. The serializer's body must hash to a fixed
 * fingerprint, and the model method must call it exactly once. That call is then replaced in place
 * by a static call to ModelVariantCache.variant with the same descriptor. Any failed check returns
 * false with nothing modified.
 */
package org.dorvabex.smooth_fix.performance;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Redirects the single variant serializer call in the model method to ModelVariantCache, provided
 * the serializer's bytecode matches the expected fingerprint.
 */
public final class ModelVariantBytecode {
    private ModelVariantBytecode() { }

    public static boolean apply(ClassNode modelBakery, String modelMethod, String serializeMethod) {
        MethodNode serializer = null;
        MethodNode bakeModel = null;
        for (MethodNode method : modelBakery.methods) {
            // When several methods match, the last one in class order wins, because the loop keeps
            // overwriting.
            if (method.name.equals(serializeMethod) && "(Ljava/util/Map;)Ljava/lang/String;".equals(method.desc)) serializer = method;
            if (method.name.equals(modelMethod) && method.desc.endsWith(";)Lnet/minecraft/class_1091;")) bakeModel = method;
        }
        // Runs only when no model method has the class_1091 return; the last same-named method
        // with exactly two arguments is used.
        if (bakeModel == null) for (MethodNode method : modelBakery.methods)
            if (method.name.equals(modelMethod) && Type.getArgumentTypes(method.desc).length == 2) bakeModel = method;
        if (serializer == null || bakeModel == null || fingerprint(serializer) != 417_744_322) return false;

        MethodInsnNode serializerCall = null;
        for (AbstractInsnNode instruction : bakeModel.instructions) {
            if (!(instruction instanceof MethodInsnNode call)) continue;
            if (modelBakery.name.equals(call.owner) && call.name.equals(serializeMethod) &&
                    "(Ljava/util/Map;)Ljava/lang/String;".equals(call.desc)) {
                // A second matching call makes the target ambiguous, so nothing is replaced.
                if (serializerCall != null) return false;
                serializerCall = call;
            }
        }
        if (serializerCall == null) return false;
        bakeModel.instructions.set(serializerCall, new MethodInsnNode(Opcodes.INVOKESTATIC,
                "org/dorvabex/smooth_fix/performance/ModelVariantCache", "variant", "(Ljava/util/Map;)Ljava/lang/String;", false));
        return true;
    }

    /**
     * Appends one token per real instruction (opcode, ',', operands, ';') and hashes the string.
     * Field references keep owner, name and descriptor in full, net/minecraft type operands become
     * minecraft-type, and IINC and MULTIANEWARRAY operands are included. Jump targets are not
     * encoded, so only which branch opcodes appear, not where they point, affects the hash.
     */
    private static int fingerprint(MethodNode method) {
        StringBuilder value = new StringBuilder();
        for (AbstractInsnNode instruction : method.instructions) {
            if (instruction.getOpcode() < 0) continue;
            value.append(instruction.getOpcode()).append(',');
            if (instruction instanceof VarInsnNode var) value.append(var.var);
            if (instruction instanceof IntInsnNode number) value.append(number.operand);
            if (instruction instanceof IincInsnNode increment) value.append(increment.var).append(':').append(increment.incr);
            if (instruction instanceof FieldInsnNode field) value.append(field.owner).append(field.name).append(field.desc);
            if (instruction instanceof TypeInsnNode type) value.append(type.desc.startsWith("net/minecraft/") ? "minecraft-type" : type.desc);
            if (instruction instanceof MultiANewArrayInsnNode array) value.append(array.desc).append(array.dims);
            if (instruction instanceof LdcInsnNode constant) value.append(constant.cst);
            // A call on a net/minecraft owner drops its name and descriptor, so only the position
            // of such calls affects the hash.
            if (instruction instanceof MethodInsnNode call)
                value.append(call.owner.startsWith("net/minecraft/") ? "minecraft-method" : call.owner + call.name + call.desc);
            value.append(';');
        }
        return value.toString().hashCode();
    }
}
