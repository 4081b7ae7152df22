package com.elsano.qps.reports;

import java.util.function.Consumer;

import org.apache.commons.text.StringEscapeUtils;

/**
 * One section of a report: it writes its part of the report's XHTML body.
 */
public abstract class ReportSection {

    /**
     * @param errorConsumer where problems are told (the section then writes what it can)
     * @return the section's XHTML
     */
    public abstract String html(Consumer<String> errorConsumer);

    protected static String escape(String text) {
        return text == null ? "" : StringEscapeUtils.escapeXml10(text);
    }

    protected static String table(String[] header, java.util.List<String[]> rows) {
        StringBuilder sb = new StringBuilder("<table>");
        if (header != null) {
            sb.append("<tr>");
            for (String h : header) {
                sb.append("<th>").append(escape(h)).append("</th>");
            }
            sb.append("</tr>");
        }
        for (String[] row : rows) {
            sb.append("<tr>");
            for (String cell : row) {
                sb.append("<td>").append(escape(cell)).append("</td>");
            }
            sb.append("</tr>");
        }
        return sb.append("</table>").toString();
    }
}
