/*
 * Rewrites a matching mixin handler so that an entity which is not the given horse type returns
 * its incoming box at once. apply accepts only a non-static method whose name ends in
 * horseman$onGetBoundingBox, whose descriptor takes and returns the box type, and which starts
 * with an exact config-check prologue. It then counts the method's instructions against a fixed
 * profile. A guard is inserted only in a method that passes every check, and apply returns how
 * many methods changed, 0 when none matched.
 */
package org.dorvabex.smooth_fix.performance;

import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Bytecode transform behind the audited Horseman source. */
public final class HorsemanBoundsBytecode {
    private HorsemanBoundsBytecode() {}

    public static int apply(ClassNode target, String horse, String boat, String player, String box) {
        int changed = 0;
        // Internal name of the config value type, used in the expected prologue and as a key of
        // the call-owner profile.
        String cfg = "net/minecraftforge/common/ForgeConfigSpec$BooleanValue";
        for (MethodNode method : target.methods) {
            if (!method.name.endsWith("horseman$onGetBoundingBox")
                    || !method.desc.equals("(L" + box + ";)L" + box + ";")
                    || (method.access & Opcodes.ACC_STATIC) != 0) continue;
            // code skips labels, line numbers and frames, so the prologue match sees only real
            // instructions.
            AbstractInsnNode first = code(method.instructions.getFirst());
            // The prologue must read Config$Common.HORSE_IN_BOAT, call get, cast to Boolean, unbox
            // and branch with IFNE. The fall-through must be ALOAD 1 then ARETURN, which returns
            // the box unchanged when the setting is off.
            if (!(first instanceof FieldInsnNode f)
                    || f.getOpcode() != Opcodes.GETSTATIC
                    || !f.owner.equals("io/github/mortuusars/horseman/Config$Common")
                    || !f.name.equals("HORSE_IN_BOAT") || !f.desc.equals("L" + cfg + ";")) continue;
            AbstractInsnNode node = next(first);
            if (!(node instanceof MethodInsnNode get) || !get.owner.equals(cfg)
                    || !get.name.equals("get") || !get.desc.equals("()Ljava/lang/Object;")) continue;
            node = next(node);
            if (!(node instanceof TypeInsnNode cast) || cast.getOpcode() != Opcodes.CHECKCAST
                    || !cast.desc.equals("java/lang/Boolean")) continue;
            node = next(node);
            if (!(node instanceof MethodInsnNode bool) || !bool.owner.equals("java/lang/Boolean")
                    || !bool.name.equals("booleanValue")) continue;
            node = next(node);
            if (!(node instanceof JumpInsnNode branch) || branch.getOpcode() != Opcodes.IFNE) continue;
            node = next(node);
            if (!(node instanceof VarInsnNode arg) || arg.getOpcode() != Opcodes.ALOAD
                    || arg.var != 1 || next(node) == null || next(node).getOpcode() != Opcodes.ARETURN) continue;
            Map<String, Integer> calls = new HashMap<>();
            int horses = 0;
            int boats = 0;
            int players = 0;
            int fields = 0;
            int returns = 0;
            boolean altered = false;
            for (AbstractInsnNode insn : method.instructions) {
                int op = insn.getOpcode();
                // Field writes, invokedynamic, monitors, or an instanceof against any type other
                // than the three given mark the method as differing from the audited shape.
                if (op == Opcodes.PUTFIELD || op == Opcodes.PUTSTATIC || op == Opcodes.INVOKEDYNAMIC
                        || op == Opcodes.MONITORENTER || op == Opcodes.MONITOREXIT) altered = true;
                if (insn instanceof FieldInsnNode) fields++;
                if (op == Opcodes.ARETURN) returns++;
                if (insn instanceof TypeInsnNode typeInsn && op == Opcodes.INSTANCEOF) {
                    if (typeInsn.desc.equals(horse)) horses++;
                    else if (typeInsn.desc.equals(boat)) boats++;
                    else if (typeInsn.desc.equals(player)) players++;
                    else altered = true;
                }
                if (insn instanceof MethodInsnNode call) calls.merge(call.owner, 1, Integer::sum);
            }
            // The call profile is keyed by owner: one call each on the config value, Boolean,
            // horse and boat, and two on the box type. Any extra owner, including the player type,
            // makes equals fail, as does any count other than one field access and four ARETURNs.
            Map<String, Integer> expected = new HashMap<>();
            expected.put(cfg, 1);
            expected.put("java/lang/Boolean", 1);
            expected.put(horse, 1);
            expected.put(boat, 1);
            expected.put(box, 2);
            if (altered || fields != 1 || returns != 4 || horses != 1 || boats != 1
                    || players != 1 || !calls.equals(expected)) continue;
            // Non-horse entities return the incoming box before the original body runs.
            LabelNode original = new LabelNode();
            InsnList guard = new InsnList();
            guard.add(new VarInsnNode(Opcodes.ALOAD, 0));
            guard.add(new TypeInsnNode(Opcodes.INSTANCEOF, horse));
            guard.add(new JumpInsnNode(Opcodes.IFNE, original));
            guard.add(new VarInsnNode(Opcodes.ALOAD, 1));
            guard.add(new InsnNode(Opcodes.ARETURN));
            guard.add(original);
            // The jump target needs a full frame for stack-map verification. At method entry the
            // locals are this, of the patched class, and the box argument, with an empty stack.
            guard.add(new FrameNode(Opcodes.F_NEW, 2, new Object[]{target.name, box}, 0, null));
            // insert with no anchor places the guard before every existing instruction, ahead of
            // the original prologue.
            method.instructions.insert(guard);
            // Math.max keeps any larger existing stack limit.
            method.maxStack = Math.max(method.maxStack, 2);
            changed++;
        }
        return changed;
    }

    private static AbstractInsnNode code(AbstractInsnNode insn) {
        while (insn != null && insn.getOpcode() < 0) insn = insn.getNext();
        return insn;
    }

    private static AbstractInsnNode next(AbstractInsnNode insn) { return code(insn.getNext()); }
}
