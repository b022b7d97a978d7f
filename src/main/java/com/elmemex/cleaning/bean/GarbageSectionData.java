package com.elmemex.cleaning.bean;

import com.elmemex.base.baseclass.SectionData;

/**
 * A section of the junk list: a group heading and the garbage beans under it.
 */
public class GarbageSectionData<G, T> extends SectionData<G, T> {
}
