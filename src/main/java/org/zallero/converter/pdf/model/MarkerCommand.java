/*
 * Page-space command holding one non-empty text label, which toString renders as "% " followed by
 * the label; null or empty labels throw IllegalArgumentException.
 */
package org.zallero.converter.pdf.model;

/**
 * 内容流标记命令。
 */
public final class MarkerCommand extends AbstractCommand {

    private final String label;

    public MarkerCommand(String label) {
        super(CoordSpace.PAGE);
        if (label == null || label.isEmpty()) {
            throw new IllegalArgumentException("\u6807\u8bb0\u6587\u672c\u4e0d\u80fd\u4e3a\u7a7a");
        }
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return "% " + label;
    }
}
