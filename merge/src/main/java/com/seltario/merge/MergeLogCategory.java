package com.seltario.merge;

/**
 * Logger category for the merge.
 */
public class MergeLogCategory {
}
