/*
 * Plain mutable bean for one diff line, holding its type and its old and new line numbers. The
 * is-methods compare type, so a line whose type is null answers false to all three.
 */
package com.alnodex.common.git.diff.bean;

/**
 * One line of a hunk. Line numbers are 1-based; an added line has no old number (lineNo is null)
 * and a deleted line has no new number (lineNoNew is null).
 */
public class CodeLine {

    public enum CodeLineType {
        CONTEXT, ADD, DELETE
    }

    private String code;
    /**
     * Boxed Long so that the missing side can be null.
     */
    private Long lineNo;
    private Long lineNoNew;
    private CodeLineType type;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Long getLineNo() {
        return lineNo;
    }

    public void setLineNo(Long lineNo) {
        this.lineNo = lineNo;
    }

    public Long getLineNoNew() {
        return lineNoNew;
    }

    public void setLineNoNew(Long lineNoNew) {
        this.lineNoNew = lineNoNew;
    }

    public CodeLineType getType() {
        return type;
    }

    public void setType(CodeLineType type) {
        this.type = type;
    }

    public boolean isAdded() {
        return type == CodeLineType.ADD;
    }

    public boolean isDeleted() {
        return type == CodeLineType.DELETE;
    }

    public boolean isContext() {
        return type == CodeLineType.CONTEXT;
    }

    @Override
    public String toString() {
        // A null type prints a space, like a context line. E.g. an added line numbered 5 with code
        // "x" prints "+:5 x", and a deleted line numbered 7 with code "y" prints "-7: y".
        final char mark = type == CodeLineType.ADD ? '+' : type == CodeLineType.DELETE ? '-' : ' ';
        return mark + (lineNo == null ? "" : lineNo.toString()) + ":" + (lineNoNew == null ? "" : lineNoNew.toString()) + " " + code;
    }
}
