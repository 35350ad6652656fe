// Stand-in for Jira's MultiValueOperand: a list of operands, as in "in (a, b)".
package com.atlassian.query.operand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MultiValueOperand implements Operand {

    private final List<Operand> values;

    public MultiValueOperand(String... values) {
        List<Operand> list = new ArrayList<Operand>();
        for (String value : values) {
            list.add(new SingleValueOperand(value));
        }
        this.values = Collections.unmodifiableList(list);
    }

    public MultiValueOperand(List<? extends Operand> values) {
        this.values = Collections.unmodifiableList(new ArrayList<Operand>(values));
    }

    public List<Operand> getValues() {
        return values;
    }

    @Override
    public String getName() {
        return "MultiValueOperand";
    }

    @Override
    public String getDisplayString() {
        StringBuilder sb = new StringBuilder("(");
        for (Operand value : values) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(value.getDisplayString());
        }
        return sb.append(")").toString();
    }

    @Override
    public String toString() {
        return getDisplayString();
    }
}
