open module qpowerstudio {

    exports application;

    requires java.base;
    requires java.logging;
    requires java.sql;
    requires java.management;
    requires java.net.http;
    requires java.desktop;
    requires jdk.xml.dom;
    requires jdk.compiler;

    requires javafx.base;
    requires javafx.controls;
    requires javafx.fxml;
    requires javafx.graphics;
    requires javafx.swing;

    requires jakarta.xml.bind;

    requires org.controlsfx.controls;
    requires io.netty.all;
    requires io.netty.transport;
    requires io.netty.handler;
    requires io.netty.codec;
    requires io.netty.common;
    requires io.netty.codec.http;
    requires io.netty.buffer;

    requires net.sourceforge.argparse4j;
    requires org.apache.commons.io;
    requires org.apache.commons.lang3;
    requires org.apache.commons.text;
    requires com.google.common;
    requires com.google.gson;
    requires nsmenufx;
    requires org.jspecify;
    requires EvalEx;
    requires org.jfree.jfreechart;
    requires org.jfree.chart.fx;
    requires org.jfree.fxgraphics2d;
    requires org.slf4j;
    requires org.apache.logging.log4j.core;
    requires org.apache.logging.log4j.layout.template.json;
    requires org.apache.logging.log4j;
    requires org.apache.logging.log4j.slf4j2.impl;
    requires org.jsoup;
    requires flying.saucer.pdf;
    requires qcommon;
}
