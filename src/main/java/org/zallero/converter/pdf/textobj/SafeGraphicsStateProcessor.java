/*
 * Handles the PDF gs operator. It first judges whether the named ExtGState may be applied, then
 * passes that verdict, together with PDFBox's standard SetGraphicsStateParameters processor, to
 * the parent's runSafely. The judgement looks the name up in the drawer's current resources and
 * rejects a state that carries a soft mask or a blend mode other than Normal.
 */
package org.zallero.converter.pdf.textobj;

import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.state.SetGraphicsStateParameters;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;

/**
 * {@code gs} 操作符的安全处理：引用的 ExtGState 带 {@code SMask} 或非 Normal 的 {@code BM}
 * 混合模式时判定为不安全，交由父类的 {@code runSafely} 处理。
 */
final class SafeGraphicsStateProcessor extends SafeOperatorProcessor {

    /** ExtGState 中的软蒙版键。 */
    private static final COSName SMASK = COSName.getPDFName("SMask");

    /** ExtGState 中的混合模式键。 */
    private static final COSName BM = COSName.getPDFName("BM");

    /**
     * The standard PDFBox gs processor, handed to runSafely as the operation to perform.
     */
    private final SetGraphicsStateParameters delegate;

    /**
     * The parent receives the operator name "gs"; the delegate is bound to the same engine.
     */
    SafeGraphicsStateProcessor(PDFStreamEngine engine) {
        super(engine, "gs");
        delegate = new SetGraphicsStateParameters(engine);
    }

    @Override
    public void process(Operator operator, List<COSBase> arguments) throws IOException {
        runSafely(operator, arguments, isSafe(arguments), delegate);
    }

    /**
     * 按名称取 ExtGState：带 {@code SMask}、或带非 Normal 的 {@code BM} 时不安全；
     * 参数不是名称、取不到资源或 ExtGState 时判安全。
     */
    private boolean isSafe(List<COSBase> arguments) {
        // A missing or non-name operand, an absent drawer or resources, or an unknown name is
        // judged safe, leaving the case to the delegate.
        if (arguments == null || arguments.isEmpty() || !(arguments.get(0) instanceof COSName)) {
            return true;
        }
        OfdPageDrawer drawer = drawer();
        PDResources resources = drawer == null ? null : drawer.getResources();
        if (resources == null) {
            return true;
        }
        PDExtendedGraphicsState extState = resources.getExtGState((COSName) arguments.get(0));
        if (extState == null) {
            return true;
        }
        COSDictionary dict = extState.getCOSObject();
        // The presence of the SMask key alone decides, whatever its value, so even /None is judged
        // unsafe.
        if (dict.containsKey(SMASK)) {
            return false;
        }
        // getCOSName gives null when BM is absent or is not a name, such as an array of modes, and
        // either case is judged safe; /Multiply is unsafe.
        COSName bm = dict.getCOSName(BM);
        // 无 BM、或 BM 为 Normal 时安全
        return bm == null || COSName.NORMAL.equals(bm);
    }
}
