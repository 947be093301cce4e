package org.zallero.converter.style;

import org.zallero.core.basicType.ST_RefID;

/**
 * 继承作用域（样式查找链节点）
 * <p>
 * 树形链表：每个作用域持有父作用域与本级声明（DrawParam 引用或 inline 样式）。
 * 解析某一节点的有效样式时，自文档根沿链向内折叠，逐级覆盖；
 * 同级中 inline 样式覆盖 DrawParam。
 * <p>
 * 不可变（构造后不再变更）。
 */
public final class StyleScope {

    /**
     * 本级作用域类型
     */
    private final StyleScopeKind kind;
    /**
     * 本级声明的 DrawParam ID；无则 null
     */
    private final ST_RefID drawParamId;
    /**
     * 父作用域；文档根的父为 null
     */
    private final StyleScope parent;
    /**
     * 本级 inline 样式；无则 null
     */
    private final ResolvedStyle inline;

    private StyleScope(StyleScopeKind kind, ST_RefID drawParamId, StyleScope parent, ResolvedStyle inline) {
        // A null kind becomes DOCUMENT, so such a scope takes only line style from its DrawParam.
        this.kind = kind == null ? StyleScopeKind.DOCUMENT : kind;
        this.drawParamId = drawParamId;
        this.parent = parent;
        this.inline = inline;
    }

    /**
     * 创建文档级根作用域
     *
     * @return 文档根作用域
     */
    public static StyleScope document() {
        return new StyleScope(StyleScopeKind.DOCUMENT, null, null, null);
    }

    /**
     * 创建子作用域
     *
     * @param kind        本级类型
     * @param drawParamId 本级 DrawParam ID引用；无则 null
     * @param inline      本级 inline 样式；无则 null
     * @return 子作用域
     */
    public StyleScope child(StyleScopeKind kind, ST_RefID drawParamId, ResolvedStyle inline) {
        // Children share their ancestors. Every chain built here ends at a root whose parent is
        // null.
        return new StyleScope(kind, drawParamId, this, inline);
    }

    public StyleScopeKind getKind() {
        return kind;
    }

    public ST_RefID getDrawParamId() {
        return drawParamId;
    }

    public StyleScope getParent() {
        return parent;
    }

    public ResolvedStyle getInline() {
        return inline;
    }

    /**
     * 作用域链描述（调试用）
     *
     * @return 作用域链字符串
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(kind.name());
        StyleScope p = this;
        // Starts with this node and appends ancestors, so the text reads innermost first, for
        // example "OBJECT > LAYER > DOCUMENT".
        while (p.parent != null) {
            p = p.parent;
            sb.append(" > ").append(p.kind.name());
        }
        return sb.toString();
    }
}
