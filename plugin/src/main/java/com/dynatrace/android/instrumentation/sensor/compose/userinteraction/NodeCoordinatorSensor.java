/*
 * Instruments the Compose NodeCoordinator hit-test methods so that each call reports to
 * UserInteractionsApi.onNodeCoordinatorHit. matchClass selects the coordinator class. getSensors
 * offers one MethodSensor for each known name and descriptor pair of the hit method. Each sensor's
 * transformation injects bytecode just before the method's last return. That code passes the
 * coordinator's LayoutNode, the HitTestResult's hasHit flag and a list built by
 * getSemanticIdToChildNumber, which walks the whole layout tree breadth first from its root. The
 * Compose UI version, read once in the constructor, picks the name suffix of the internal parent
 * and children accessors that the injected code calls.
 */
package com.dynatrace.android.instrumentation.sensor.compose.userinteraction;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUi;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUiVersion;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

import static com.dynatrace.android.instrumentation.util.Utils.dotToSlash;
import static org.objectweb.asm.Opcodes.*;

public class NodeCoordinatorSensor implements SensorGroup<MethodSensor> {
    private static final String NODE_COORDINATOR_SOURCE = "androidx.compose.ui.node.NodeCoordinator";
    private static final String HIT_METHOD_NAME_1 = "hit-1hIXUjU";
    private static final String HIT_METHOD_NAME_2 = "hit-5ShdDok";
    /**
     * The descriptors differ in the first parameter type and in the int/boolean flags after
     * HitTestResult. In each one, HitTestResult sits four slots after the first parameter, because
     * the long before it takes two slots, and the transformation relies on that offset.
     */
    private static final String HIT_METHOD_DESCRIPTION_1_1 = "(Landroidx/compose/ui/Modifier$Node;Landroidx/compose/ui/node/NodeCoordinator$HitTestSource;JLandroidx/compose/ui/node/HitTestResult;IZ)V";
    private static final String HIT_METHOD_DESCRIPTION_1_2 = "(Landroidx/compose/ui/node/DelegatableNode;Landroidx/compose/ui/node/NodeCoordinator$HitTestSource;JLandroidx/compose/ui/node/HitTestResult;ZZ)V";
    private static final String HIT_METHOD_DESCRIPTION_1_3 = "(Landroidx/compose/ui/Modifier$Node;Landroidx/compose/ui/node/NodeCoordinator$HitTestSource;JLandroidx/compose/ui/node/HitTestResult;ZZ)V";

    private static final String HIT_METHOD_DESCRIPTION_2_1 = "(Landroidx/compose/ui/Modifier$Node;Landroidx/compose/ui/node/NodeCoordinator$HitTestSource;JLandroidx/compose/ui/node/HitTestResult;ZZIZ)V";
    private static final String HIT_METHOD_DESCRIPTION_2_2 = "(Landroidx/compose/ui/Modifier$Node;Landroidx/compose/ui/node/NodeCoordinator$HitTestSource;JLandroidx/compose/ui/node/HitTestResult;IZ)V";

    /**
     * Decides which accessor suffix the injected traversal uses; it is fixed for the lifetime of
     * this sensor group.
     */
    private final ComposeUiVersion composeUiVersion;

    public NodeCoordinatorSensor(ClassResolver classResolver) {
        // Resolved once here, so every sensor built later by getSensors shares the same version
        // decision.
        this.composeUiVersion = ComposeUi.getVersion(classResolver);
    }

    @Override
    public boolean matchClass(ClassInfo classInfo) {
        // Exact comparison against the dotted class name, so subclasses or other classes never
        // match.
        return NODE_COORDINATOR_SOURCE.equals(classInfo.getName());
    }

    @Override
    public List<MethodSensor> getSensors() {
        // One sensor per known signature, so whichever of these signatures the class declares has
        // a sensor that names it.
        return List.of(
                 generateHitSensor(HIT_METHOD_NAME_2, HIT_METHOD_DESCRIPTION_2_1),
                 generateHitSensor(HIT_METHOD_NAME_2, HIT_METHOD_DESCRIPTION_2_2),
                 generateHitSensor(HIT_METHOD_NAME_1, HIT_METHOD_DESCRIPTION_1_1),
                 generateHitSensor(HIT_METHOD_NAME_1, HIT_METHOD_DESCRIPTION_1_2),
                 generateHitSensor(HIT_METHOD_NAME_1, HIT_METHOD_DESCRIPTION_1_3)
        );
    }

    private MethodSensor generateHitSensor(String methodName, String methodDescription) {
        MethodInfo methodInfo = new MethodInfo(methodName, methodDescription, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, null, new ArrayList<>());
        MethodTransformation hitTransformation = (methodNode, startParameterIndex) -> {
            // New locals go above every existing slot, so the method's parameters and locals are
            // never overwritten. The injected code uses slots index+1 to index+14.
            int index = methodNode.maxLocals;
            InsnList nodes = new InsnList();

            nodes.add(new VarInsnNode(ALOAD, 0));
            nodes.add(new VarInsnNode(ALOAD, 0));
            // getLayoutNode consumes one of the loaded references to this and pushes the
            // LayoutNode, which becomes the LayoutInfo argument of the static call.
            nodes.add(Utils.generateMethodInstructionNode(MethodInstruction.createPublicMethodInstruction(dotToSlash(NODE_COORDINATOR_SOURCE), "getLayoutNode", "()Landroidx/compose/ui/node/LayoutNode;")));
            // Loads the HitTestResult parameter. With startParameterIndex 1, Modifier$Node is slot
            // 1, HitTestSource is slot 2, the long takes slots 3 and 4, and HitTestResult is slot
            // 5 = 1 + 4.
            nodes.add(new VarInsnNode(ALOAD, startParameterIndex + 4));
            nodes.add(Utils.generateMethodInstructionNode(MethodInstruction.createPublicMethodInstruction("androidx/compose/ui/node/HitTestResult", "hasHit", "()Z")));

            // From version 1.10 on, the accessors are named getParent$ui and getChildren$ui;
            // before that, getParent$ui_release and getChildren$ui_release.
            String methodSuffix = composeUiVersion.isLaterOrEqual(ComposeUiVersion.V1_10) ? "ui" : "ui_release";
            // Appends the tree walk, which leaves exactly one List on the operand stack above the
            // boolean from hasHit.
            nodes.add(getSemanticIdToChildNumber("getParent$" + methodSuffix, "getChildren$" + methodSuffix, index));

            // Consumes the LayoutNode, the boolean and the list in that order, matching the
            // (LayoutInfo, Z, List)V descriptor.
            nodes.add(new MethodInsnNode(
                    Opcodes.INVOKESTATIC, dotToSlash("com.dynatrace.agent.compose.userinteraction.sensor.UserInteractionsApi"), "onNodeCoordinatorHit", "(Landroidx/compose/ui/layout/LayoutInfo;ZLjava/util/List;)V", false
            ));
            List<AbstractInsnNode> returns = new ArrayList<>();
            // Collects every return instruction, in instruction order, so that the last one can be
            // picked.
            for (AbstractInsnNode node : methodNode.instructions) {
                if (TransformerUtils.isReturnInstruction(node)) {
                    returns.add(node);
                }
            }
            // Only the last return gets the call, so earlier return paths skip the report. A
            // method with no return instruction makes get(-1) throw IndexOutOfBoundsException.
            methodNode.instructions.insertBefore(returns.get(returns.size() - 1), nodes);
            // index+15 covers the highest slot used, index+14, and taking the max keeps any larger
            // existing value.
            methodNode.maxLocals = Math.max(methodNode.maxLocals, index + 15);
        };
        return new MethodSensorImpl(methodInfo, hitTransformation);
    }

    // Walks the layout tree from the root and leaves a list of [semanticsId, childIndex] string lists on the stack
    private InsnList getSemanticIdToChildNumber(String parentMethod, String childrenMethod, int index) {
        // Each local is a fixed offset from index and is cast to int where used. The pair and
        // childNode slots are reused by both queue-filling loops.
        double semantics = index + 1;
        double root = index + 2;
        double parent = index + 3;
        double resultList = index + 4;
        double listOfPairs = index + 5;
        double children = index + 6;
        double i = index + 7;
        double pair = index + 8;
        double node = index + 9;
        double siblingNumber = index + 10;
        double siblings = index + 11;
        double layoutNodeChildren = index + 12;
        double j = index + 13;
        double childNode = index + 14;

        InsnList nodes = new InsnList();

        nodes.add(new VarInsnNode(ALOAD, 0)); //NodeCoordinator
        nodes.add(Utils.generateMethodInstructionNode(MethodInstruction.createPublicMethodInstruction(dotToSlash(NODE_COORDINATOR_SOURCE), "getLayoutNode", "()Landroidx/compose/ui/node/LayoutNode;")));
        // Keeps the coordinator's own LayoutNode, which then seeds the upward search for the root.
        nodes.add(new VarInsnNode(ASTORE, (int) semantics)); //Landroidx/compose/ui/node/LayoutNode

        nodes.add(new VarInsnNode(ALOAD, (int) semantics));
        nodes.add(new VarInsnNode(ASTORE, (int) root));

        // Climbs parents until one is null. For a node three levels deep, root becomes its parent,
        // then its grandparent, then stops at the node whose parent is null.
        LabelNode findRootLoopStart = new LabelNode();
        LabelNode findRootLoopEnd = new LabelNode();
        nodes.add(findRootLoopStart);

        nodes.add(new VarInsnNode(ALOAD, (int) root));
        nodes.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "androidx/compose/ui/node/LayoutNode", parentMethod, "()Landroidx/compose/ui/node/LayoutNode;"));
        nodes.add(new InsnNode(Opcodes.DUP)); //Landroidx/compose/ui/node/LayoutNode Landroidx/compose/ui/node/LayoutNode
        nodes.add(new VarInsnNode(ASTORE, (int) parent)); //Landroidx/compose/ui/node/LayoutNode
        // DUP lets IFNULL test the parent while the stored copy in the parent slot stays available
        // for the next step.
        nodes.add(new JumpInsnNode(IFNULL, findRootLoopEnd));

        nodes.add(new VarInsnNode(ALOAD, (int) parent));
        nodes.add(new VarInsnNode(ASTORE, (int) root));
        nodes.add(new JumpInsnNode(GOTO, findRootLoopStart));

        nodes.add(findRootLoopEnd);

        // children of the root stay on the stack until stored below
        nodes.add(new VarInsnNode(ALOAD, (int) root));
        nodes.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "androidx/compose/ui/node/LayoutNode", childrenMethod, "()Ljava/util/List;"));
        nodes.add(new TypeInsnNode(NEW, "java/util/ArrayList"));
        nodes.add(new InsnNode(Opcodes.DUP));
        nodes.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, "java/util/ArrayList", "<init>", "()V"));
        // resultList receives one [semanticsId, childIndex] entry per visited node.
        nodes.add(new VarInsnNode(ASTORE, (int) resultList));

        nodes.add(new TypeInsnNode(NEW, "java/util/ArrayList")); // stack
        nodes.add(new InsnNode(Opcodes.DUP));
        nodes.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, "java/util/ArrayList", "<init>", "()V"));
        // Work queue: pairs are inserted at index 0 and removed from the end, so it is first in,
        // first out, which gives breadth-first order.
        nodes.add(new VarInsnNode(ASTORE, (int) listOfPairs));

        // Stores the root's children list that was left on the stack before the two lists were
        // created.
        nodes.add(new VarInsnNode(ASTORE, (int) children));

        nodes.add(new InsnNode(ICONST_0));
        nodes.add(new VarInsnNode(ISTORE, (int) i));

        LabelNode initLoopStart = new LabelNode();
        LabelNode initLoopEnd = new LabelNode();
        nodes.add(initLoopStart);
        nodes.add(new VarInsnNode(ALOAD, (int) children));
        nodes.add(new MethodInsnNode(INVOKEINTERFACE, "java/util/List", "size", "()I"));

        nodes.add(new VarInsnNode(ILOAD, (int) i));

        // size is pushed before i, so IF_ICMPLE exits once size <= i. i runs from 0 to size-1, and
        // an empty child list skips the loop at once.
        nodes.add(new JumpInsnNode(IF_ICMPLE, initLoopEnd));

        nodes.add(new VarInsnNode(ALOAD, (int) children));
        nodes.add(new VarInsnNode(ILOAD, (int) i));
        nodes.add(new MethodInsnNode(INVOKEINTERFACE, "java/util/List", "get", "(I)Ljava/lang/Object;"));
        nodes.add(new TypeInsnNode(CHECKCAST, "androidx/compose/ui/node/LayoutNode"));
        nodes.add(new VarInsnNode(ASTORE, (int) childNode));

        nodes.add(new TypeInsnNode(NEW, "java/util/ArrayList"));
        nodes.add(new InsnNode(Opcodes.DUP));
        nodes.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, "java/util/ArrayList", "<init>", "()V"));
        // A two-element list [LayoutNode, Integer index] serves as the pair, since no pair type is
        // used.
        nodes.add(new VarInsnNode(ASTORE, (int) pair));

        //dodaje node do pary
        nodes.add(new VarInsnNode(ALOAD, (int) pair));
        nodes.add(new VarInsnNode(ALOAD, (int) childNode));
        nodes.add(new MethodInsnNode(INVOKEINTERFACE, "java/util/List", "add", "(Ljava/lang/Object;)Z"));
        nodes.add(new InsnNode(Opcodes.POP));

        //dodaje index do pary
        nodes.add(new VarInsnNode(ALOAD, (int) pair));
        nodes.add(new VarInsnNode(ILOAD, (int) i));
        nodes.add(new MethodInsnNode(INVOKESTATIC, "java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;"));
        nodes.add(new MethodInsnNode(INVOKEINTERFACE, "java/util/List", "add", "(Ljava/lang/Object;)Z"));
        nodes.add(new InsnNode(Opcodes.POP));

        //dodaje pare do stackElements
        nodes.add(new VarInsnNode(ALOAD, (int) listOfPairs));
        nodes.add(new InsnNode(ICONST_0));
        nodes.add(new VarInsnNode(ALOAD, (int) pair));
        // add(int, Object) returns void, so unlike the boolean add calls it needs no POP.
        nodes.add(new MethodInsnNode(INVOKEINTERFACE, "java/util/List", "add", "(ILjava/lang/Object;)V"));

        nodes.add(new VarInsnNode(ILOAD, (int) i));
        nodes.add(new InsnNode(ICONST_1));
        nodes.add(new InsnNode(IADD));
        // Advances i by one before re-testing the bound.
        nodes.add(new VarInsnNode(ISTORE, (int) i));

        nodes.add(new JumpInsnNode(GOTO, initLoopStart));
        nodes.add(initLoopEnd);

        LabelNode processLoopStart = new LabelNode();
        LabelNode processLoopEnd = new LabelNode();

        nodes.add(processLoopStart);
        nodes.add(new VarInsnNode(ALOAD, (int) listOfPairs));
        nodes.add(new MethodInsnNode(INVOKEINTERFACE, "java/util/List", "isEmpty", "()Z"));
        // IFNE jumps when isEmpty returns true, ending the walk once every queued node is
        // processed.
        nodes.add(new JumpInsnNode(IFNE, processLoopEnd));

        nodes.add(new VarInsnNode(ALOAD, (int) listOfPairs));
        nodes.add(new VarInsnNode(ALOAD, (int) listOfPairs));
        nodes.add(new MethodInsnNode(INVOKEINTERFACE, "java/util/List", "size", "()I"));
        nodes.add(new InsnNode(ICONST_1));
        nodes.add(new InsnNode(ISUB));
        // Removes the last element, which with front insertion is the oldest pair. Root children
        // A, B give [B, A] after the first loop, so A is taken first.
        nodes.add(new MethodInsnNode(INVOKEINTERFACE, "java/util/List", "remove", "(I)Ljava/lang/Object;"));
        nodes.add(new VarInsnNode(ASTORE, (int) pair));

        nodes.add(new VarInsnNode(ALOAD, (int) pair));
        nodes.add(new InsnNode(ICONST_0));
        nodes.add(new MethodInsnNode(INVOKEINTERFACE, "java/util/List", "get", "(I)Ljava/lang/Object;"));
        nodes.add(new TypeInsnNode(CHECKCAST, "androidx/compose/ui/node/LayoutNode"));
        nodes.add(new VarInsnNode(ASTORE, (int) node));

        nodes.add(new VarInsnNode(ALOAD, (int) pair));
        nodes.add(new InsnNode(ICONST_1));
        nodes.add(new MethodInsnNode(INVOKEINTERFACE, "java/util/List", "get", "(I)Ljava/lang/Object;"));
        nodes.add(new TypeInsnNode(CHECKCAST, "java/lang/Integer"));
        nodes.add(new MethodInsnNode(INVOKEVIRTUAL, "java/lang/Integer", "intValue", "()I"));
        // siblingNumber is the node's position in its parent's children list, not a global
        // counter.
        nodes.add(new VarInsnNode(ISTORE, (int) siblingNumber)); //tu mamy numer dziecka node


            nodes.add(new TypeInsnNode(NEW, "java/util/ArrayList"));
            nodes.add(new InsnNode(Opcodes.DUP));
            nodes.add(new MethodInsnNode(INVOKESPECIAL, "java/util/ArrayList", "<init>", "()V"));
            // siblings holds two decimal strings: the node's semanticsId and its child index.
            nodes.add(new VarInsnNode(ASTORE, (int) siblings));

            nodes.add(new VarInsnNode(ALOAD, (int) siblings));
            nodes.add(new VarInsnNode(ALOAD, (int) node));
            nodes.add(new MethodInsnNode(INVOKEVIRTUAL, "androidx/compose/ui/node/LayoutNode", "getSemanticsId", "()I"));
            nodes.add(new MethodInsnNode(INVOKESTATIC, "java/lang/Integer", "toString", "(I)Ljava/lang/String;"));
            nodes.add(new MethodInsnNode(INVOKEINTERFACE, "java/util/List", "add", "(Ljava/lang/Object;)Z"));
            nodes.add(new InsnNode(Opcodes.POP));

            nodes.add(new VarInsnNode(ALOAD, (int) siblings));
            nodes.add(new VarInsnNode(ILOAD, (int) siblingNumber));
            nodes.add(new MethodInsnNode(INVOKESTATIC, "java/lang/Integer", "toString", "(I)Ljava/lang/String;"));
            nodes.add(new MethodInsnNode(INVOKEINTERFACE, "java/util/List", "add", "(Ljava/lang/Object;)Z"));
            nodes.add(new InsnNode(Opcodes.POP));

            nodes.add(new VarInsnNode(ALOAD, (int) resultList));
            nodes.add(new VarInsnNode(ALOAD, (int) siblings));
            nodes.add(new MethodInsnNode(INVOKEINTERFACE, "java/util/List", "add", "(Ljava/lang/Object;)Z"));
            // Entries are added in visit order. The root itself is never added, because only
            // children are ever queued.
            nodes.add(new InsnNode(Opcodes.POP));

        nodes.add(new VarInsnNode(ALOAD, (int) node));
        nodes.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "androidx/compose/ui/node/LayoutNode", childrenMethod, "()Ljava/util/List;"));
        // Each visited node's own children are queued next with their indices, which continues the
        // walk one level down.
        nodes.add(new VarInsnNode(ASTORE, (int) layoutNodeChildren));

        nodes.add(new InsnNode(ICONST_0));
        nodes.add(new VarInsnNode(ISTORE, (int) j));

        LabelNode childLoopStart = new LabelNode();
        LabelNode childLoopEnd = new LabelNode();
        nodes.add(childLoopStart);

        nodes.add(new VarInsnNode(ALOAD, (int) layoutNodeChildren));
        nodes.add(new MethodInsnNode(INVOKEINTERFACE, "java/util/List", "size", "()I"));
        nodes.add(new VarInsnNode(ILOAD, (int) j));
        // Same bound test as the first loop: j runs from 0 to size-1, and leaf nodes skip this
        // loop.
        nodes.add(new JumpInsnNode(IF_ICMPLE, childLoopEnd));

        nodes.add(new VarInsnNode(ALOAD, (int) layoutNodeChildren));
        nodes.add(new VarInsnNode(ILOAD, (int) j));
        nodes.add(new MethodInsnNode(INVOKEINTERFACE, "java/util/List", "get", "(I)Ljava/lang/Object;"));
        nodes.add(new TypeInsnNode(CHECKCAST, "androidx/compose/ui/node/LayoutNode"));
        nodes.add(new VarInsnNode(ASTORE, (int) childNode));

        nodes.add(new TypeInsnNode(NEW, "java/util/ArrayList"));
        nodes.add(new InsnNode(Opcodes.DUP));
        nodes.add(new MethodInsnNode(INVOKESPECIAL, "java/util/ArrayList", "<init>", "()V"));
        nodes.add(new VarInsnNode(ASTORE, (int) pair));

        //dodaje node do pary
        nodes.add(new VarInsnNode(ALOAD, (int) pair));
        nodes.add(new VarInsnNode(ALOAD, (int) childNode));
        nodes.add(new MethodInsnNode(INVOKEINTERFACE, "java/util/List", "add", "(Ljava/lang/Object;)Z"));
        nodes.add(new InsnNode(Opcodes.POP));

        //dodaje index do pary
        nodes.add(new VarInsnNode(ALOAD, (int) pair));
        nodes.add(new VarInsnNode(ILOAD, (int) j));
        nodes.add(new MethodInsnNode(INVOKESTATIC, "java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;"));
        nodes.add(new MethodInsnNode(INVOKEINTERFACE, "java/util/List", "add", "(Ljava/lang/Object;)Z"));
        nodes.add(new InsnNode(POP));

        //dodaje pare do stackElements
        nodes.add(new VarInsnNode(ALOAD, (int) listOfPairs));
        nodes.add(new InsnNode(ICONST_0));
        nodes.add(new VarInsnNode(ALOAD, (int) pair));
        // Front insertion puts these children behind every pair already queued, so a level
        // finishes before the next one starts. With root children A, B and C under A, the result
        // is [[A,"0"], [B,"1"], [C,"0"]].
        nodes.add(new MethodInsnNode(INVOKEINTERFACE, "java/util/List", "add", "(ILjava/lang/Object;)V"));

        nodes.add(new VarInsnNode(ILOAD, (int) j));
        nodes.add(new InsnNode(ICONST_1));
        nodes.add(new InsnNode(IADD));
        nodes.add(new VarInsnNode(ISTORE, (int) j));

        nodes.add(new JumpInsnNode(GOTO, childLoopStart));
        nodes.add(childLoopEnd);

        // Returns to the emptiness check after all of the current node's children are queued.
        nodes.add(new JumpInsnNode(GOTO, processLoopStart));

        nodes.add(processLoopEnd);

        // Leaves resultList as the walk's single net stack push. It is an empty list when the root
        // has no children.
        nodes.add(new VarInsnNode(ALOAD, (int) resultList));
        return nodes;
    }
}
