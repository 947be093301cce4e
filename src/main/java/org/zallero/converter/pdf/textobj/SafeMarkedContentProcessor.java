/*
 * Handles BDC by judging the operator's property list and passing that verdict, with PDFBox's
 * standard BeginMarkedContentSequence processor, to the parent's runSafely. The property list
 * comes from the last operand: either an inline dictionary or a name looked up in the current
 * resources' Properties. A list that holds SMask, or a BM other than Normal, is judged unsafe;
 * anything that cannot be resolved is judged safe.
 */
package org.zallero.converter.pdf.textobj;

import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.markedcontent.BeginMarkedContentSequence;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.documentinterchange.markedcontent.PDPropertyList;

/**
 * {@code BDC} 操作符的安全处理：标记内容的属性字典带 {@code SMask}、或带非 Normal 的
 * {@code BM} 混合模式时判定为不安全，交由父类的 {@code runSafely} 处理。
 */
final class SafeMarkedContentProcessor extends SafeOperatorProcessor {

    /** 属性字典中的软蒙版键。 */
    private static final COSName SMASK = COSName.getPDFName("SMask");

    /** 属性字典中的混合模式键。 */
    private static final COSName BM = COSName.getPDFName("BM");

    /**
     * The standard PDFBox BDC processor, handed to runSafely as the operation to perform.
     */
    private final BeginMarkedContentSequence delegate;

    /**
     * The parent receives the operator name "BDC"; the delegate is bound to the same engine.
     */
    SafeMarkedContentProcessor(PDFStreamEngine engine) {
        super(engine, "BDC");
        delegate = new BeginMarkedContentSequence(engine);
    }

    @Override
    public void process(Operator operator, List<COSBase> arguments) throws IOException {
        runSafely(operator, arguments, isSafe(arguments), delegate);
    }

    /**
     * 取最后一个参数作为属性字典（直接为 {@link COSDictionary}，或为 {@link COSName} 经
     * Properties 资源取出）：带 {@code SMask}、或带非 Normal 的 {@code BM} 时不安全；
     * 取不到字典时判安全。
     */
    private boolean isSafe(List<COSBase> arguments) {
        if (arguments == null || arguments.isEmpty()) {
            return true;
        }
        // BDC takes a tag followed by properties, so the last operand is the property list; with a
        // single operand the tag itself is examined, and being a name it is looked up as a
        // property resource.
        COSBase last = arguments.get(arguments.size() - 1);
        COSDictionary dict = null;
        if (last instanceof COSDictionary) {
            dict = (COSDictionary) last;
        } else if (last instanceof COSName) {
            // A name resolves only through the drawer's current Properties resources; a missing
            // drawer, resources or entry leaves dict null.
            OfdPageDrawer drawer = drawer();
            PDResources resources = drawer == null ? null : drawer.getResources();
            PDPropertyList props = resources == null ? null
                    : resources.getProperties((COSName) last);
            if (props != null) {
                dict = props.getCOSObject();
            }
        }
        // Operands of any other type, or unresolved names, are judged safe.
        if (dict == null) {
            return true;
        }
        // The presence of the SMask key alone decides, whatever its value.
        if (dict.containsKey(SMASK)) {
            return false;
        }
        // An absent or non-name BM gives null from getCOSName and is safe; any name other than
        // Normal, e.g. /Screen, is unsafe.
        COSName bm = dict.getCOSName(BM);
        return bm == null || COSName.NORMAL.equals(bm);
    }
}
