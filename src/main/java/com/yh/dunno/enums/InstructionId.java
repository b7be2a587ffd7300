/*
 * Lists instruction identifiers, grouped into a select-fragment set and a create-fragment set.
 */
package com.yh.dunno.enums;

public enum InstructionId {
    // select fragment
    SelectFragmentImageInstruction,
    SelectFragmentLikeInstruction,
    SelectFragmentSkipInstruction,

    // create fragment
    CreateFragmentOption1Instruction,
    CreateFragmentOption2Instruction,
    CreateFragmentPostInstruction
}
