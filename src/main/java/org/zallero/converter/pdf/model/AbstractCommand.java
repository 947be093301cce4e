/*
 * Base for content commands that holds the coordinate space a command runs in, using page space
 * when none is given.
 */
package org.zallero.converter.pdf.model;

/** 内容命令基类，统一保存坐标空间，减少具体命令重复字段。 */
public abstract class AbstractCommand implements ContentCommand {

    private final CoordSpace coordSpace;

    protected AbstractCommand(CoordSpace coordSpace) {
        this.coordSpace = (coordSpace == null) ? CoordSpace.PAGE : coordSpace;
    }

    @Override
    public CoordSpace getCoordSpace() {
        return coordSpace;
    }
}
