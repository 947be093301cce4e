/*
 * Turns gradient fill commands into PDF shading objects and paints them into a page content
 * stream. write builds the shading through createShading, registers it under a generated name in
 * the page's Shading resources, then clips to the command's area and paints it inside a saved
 * graphics state. createShading picks an axial or radial shading, sets its coordinates and edge
 * extension, takes the colour space from the first colour stop and builds a colour function from
 * all stops. The only mutable state is the per-writer counter that names the shading resources.
 */
package org.zallero.converter.pdf.write;

import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceCMYK;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShading;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShadingType2;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShadingType3;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.zallero.converter.pdf.model.PdfColor;
import org.zallero.converter.pdf.model.ShadingCommand;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PDF 渐变写入器。
 */
public final class PdfShadingWriter {
    private static final Logger logger = LoggerFactory.getLogger(PdfShadingWriter.class);

    /** PDF 路径工厂。 */
    private final PdfPathFactory pathFactory;

    /** 当前 PDF 上下文内渐变索引。 */
    private int shadingIndex;

    /**
     * Fails fast on a null factory, because write always needs it to build the clip path.
     */
    public PdfShadingWriter(PdfPathFactory pathFactory) {
        if (pathFactory == null) {
            throw new IllegalArgumentException("路径工厂不能为空");
        }
        this.shadingIndex = 0;
        this.pathFactory = pathFactory;
    }

    /**
     * 将渐变区域命令写入 PDF。
     *
     * @param document PDF 文档
     * @param stream 当前 PDF 页面内容流
     * @param resources 当前页面资源
     * @param command 渐变命令
     * @param alpha OFD 填充透明度
     */
    public void write(PDDocument document, PDPageContentStream stream, PDResources resources, ShadingCommand command, float alpha) throws IOException {
        if (command == null) {
            return;
        }
        PDShading shading = createShading(document, command);
        String resourceName = "Sh" + shadingIndex++;
        // Reuses the page's existing Shading dictionary when present, so earlier shadings on the
        // same resources stay registered beside the new one.
        COSDictionary shadingResources = (COSDictionary) resources.getCOSObject().getDictionaryObject(COSName.SHADING);
        if (shadingResources == null) {
            shadingResources = new COSDictionary();
            resources.getCOSObject().setItem(COSName.SHADING, shadingResources);
        }
        shadingResources.setItem(COSName.getPDFName(resourceName), shading.getCOSObject());

        // Save and restore bracket the alpha, colour and clip so they end with this shading and do
        // not leak into later drawing.
        stream.saveGraphicsState();
        stream.setNonStrokingColor(new PDColor(new float[]{alpha}, org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray.INSTANCE));
        applyAlpha(stream, alpha);
        // The clip must be set before painting: the sh operator fills the whole current clip
        // region with the shading.
        pathFactory.clip(stream, command.getArea(), command.getFillRule());
        stream.appendRawCommands("/" + resourceName + " sh\n");
        stream.restoreGraphicsState();
    }

    /**
     * 创建 PDF shading。
     */
    public PDShading createShading(PDDocument document, ShadingCommand command) throws IOException {
        // Shading types 2 and 3 share coords, extend and function keys; PDShadingType3 is a
        // subclass of PDShadingType2, so the cast below covers both branches.
        PDShading shading;
        if (command.getShadingType() == ShadingCommand.ShadingType.RADIAL) {
            PDShadingType3 radial = new PDShadingType3(new COSDictionary());
            radial.setShadingType(3);
            // Radial coords are x0 y0 r0 x1 y1 r1, with both circles centred on the start and end
            // points.
            radial.setCoords(numbers(command.getStartX(), command.getStartY(), startRadius(command), command.getEndX(), command.getEndY(), endRadius(command)));
            shading = radial;
        } else {
            PDShadingType2 axial = new PDShadingType2(new COSDictionary());
            axial.setShadingType(2);
            axial.setCoords(numbers(command.getStartX(), command.getStartY(), command.getEndX(), command.getEndY()));
            shading = axial;
        }
        ((PDShadingType2) shading).setExtend(pdfExtend(command));
        // The colour space comes from the first stop alone, so every stop is expected to carry the
        // same number of components.
        shading.getCOSObject().setItem(COSName.COLORSPACE, colorSpaceOf(command.getStops()).getCOSObject());
        shading.getCOSObject().setItem(COSName.FUNCTION, function(command));
        return shading;
    }

    /**
     * A negative end radius is derived instead of used: start (0,0) and end (3,4) give a distance
     * of 5, which becomes the end radius.
     */
    private static double endRadius(ShadingCommand command) {
        if (command.getEndRadiusPt() >= 0) {
            return command.getEndRadiusPt();
        }
        double dx = command.getEndX() - command.getStartX();
        double dy = command.getEndY() - command.getStartY();
        double distance = Math.sqrt(dx * dx + dy * dy);
        return Math.max(0, distance);
    }

    /**
     * Negative start radii are clamped to 0.
     */
    private static double startRadius(ShadingCommand command) {
        return Math.max(0, command.getStartRadiusPt());
    }

    private static COSArray pdfExtend(ShadingCommand command) {
        boolean[] extend = extendArray(command.getExtend());
        COSArray result = new COSArray();
        result.add(COSBoolean.getBoolean(extend[0]));
        result.add(COSBoolean.getBoolean(extend[1]));
        return result;
    }

    /**
     * Any value other than null or NONE extends both ends of the gradient; one-sided extension
     * cannot be expressed here.
     */
    public static boolean[] extendArray(ShadingCommand.Extend extend) {
        if (extend == null || extend == ShadingCommand.Extend.NONE) {
            return new boolean[]{false, false};
        }
        return new boolean[]{true, true};
    }

    private static PDColorSpace colorSpaceOf(List<ShadingCommand.ColorStop> stops) {
        // An empty stop list throws IndexOutOfBoundsException here, before any function is built.
        PdfColor color = stops.get(0).getColor();
        switch (color.getColorSpace()) {
            case GRAY:
                return PDDeviceGray.INSTANCE;
            case CMYK:
                return PDDeviceCMYK.INSTANCE;
            default:
                return PDDeviceRGB.INSTANCE;
        }
    }

    /**
     * Builds one exponential (type 2) function per adjacent pair of stops and joins them with a
     * stitching (type 3) function over the domain 0 to 1. Three stops at 0, 0.4 and 1 give two
     * subfunctions, Bounds [0.4] and Encode [0 1 0 1]. The first and last fractions are never
     * written, so the outer stops are taken to sit at 0 and 1.
     */
    private COSDictionary function(ShadingCommand command) {
        List<ShadingCommand.ColorStop> stops = command.getStops();
        COSArray functions = new COSArray();
        COSArray bounds = new COSArray();
        COSArray encode = new COSArray();
        for (int i = 0; i < stops.size() - 1; i++) {
            COSDictionary function = new COSDictionary();
            function.setInt(COSName.FUNCTION_TYPE, 2);
            function.setItem(COSName.DOMAIN, numbers(0F, 1F));
            function.setItem(COSName.getPDFName("C0"), colorArray(stops.get(i).getColor()));
            function.setItem(COSName.getPDFName("C1"), colorArray(stops.get(i + 1).getColor()));
            function.setInt(COSName.getPDFName("N"), 1);
            functions.add(function);
            encode.add(new COSFloat(0F));
            encode.add(new COSFloat(1F));
            // Bounds takes only the interior fractions, which gives one entry fewer than the
            // number of subfunctions.
            if (i < stops.size() - 2) {
                bounds.add(new COSFloat((float) stops.get(i + 1).getFraction()));
            }
        }
        // With exactly two stops, the single interpolation function is returned without stitching.
        if (functions.size() == 1) {
            return (COSDictionary) functions.getObject(0);
        }
        COSDictionary stitching = new COSDictionary();
        stitching.setInt(COSName.FUNCTION_TYPE, 3);
        stitching.setItem(COSName.DOMAIN, numbers(0F, 1F));
        stitching.setItem(COSName.getPDFName("Functions"), functions);
        stitching.setItem(COSName.getPDFName("Bounds"), bounds);
        stitching.setItem(COSName.getPDFName("Encode"), encode);
        return stitching;
    }

    private static COSArray colorArray(PdfColor color) {
        COSArray array = new COSArray();
        for (int i = 0; i < color.getComponentCount(); i++) {
            array.add(new COSFloat(color.getChannel(i)));
        }
        return array;
    }

    /**
     * Calls with float literals, such as numbers(0F, 1F), select the float overload below; this
     * one handles double coordinates and narrows each value to float.
     */
    private static COSArray numbers(double... values) {
        COSArray array = new COSArray();
        for (double value : values) {
            array.add(new COSFloat((float) value));
        }
        return array;
    }

    private static COSArray numbers(float... values) {
        COSArray array = new COSArray();
        for (float value : values) {
            array.add(new COSFloat(value));
        }
        return array;
    }

    /**
     * A new extended graphics state is made on every call and applied to fills only, so it also
     * scales the shading's opacity.
     */
    private static void applyAlpha(PDPageContentStream stream, float alpha) throws IOException {
        PDExtendedGraphicsState state = new PDExtendedGraphicsState();
        state.setNonStrokingAlphaConstant(alpha);
        stream.setGraphicsStateParameters(state);
    }
}
