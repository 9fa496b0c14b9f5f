/*
 * Row and column span of one header cell, each starting at 1.
 */
package com.gd.report.crosstab;

/**
 * 跨度
 */
public class Span{
    int row =1;
    int col =1;
}
