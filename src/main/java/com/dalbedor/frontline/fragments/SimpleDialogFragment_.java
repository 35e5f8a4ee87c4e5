/*
 * Adds a builder for SimpleDialogFragment. Arguments collected on the builder are attached to a
 * new SimpleDialogFragment_, which build returns typed as the base class.
 */
package com.dalbedor.frontline.fragments;

import org.androidannotations.api.builder.FragmentBuilder;

/**
 * SimpleDialogFragment has no layout and nothing to inject, so only the builder is added.
 */
public final class SimpleDialogFragment_
    extends SimpleDialogFragment
{

    public static SimpleDialogFragment_.FragmentBuilder_ builder() {
        return new SimpleDialogFragment_.FragmentBuilder_();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<SimpleDialogFragment_.FragmentBuilder_, SimpleDialogFragment>
    {

        @Override
        public SimpleDialogFragment build() {
            SimpleDialogFragment_ fragment_ = new SimpleDialogFragment_();
            // args is the builder's Bundle inherited from FragmentBuilder, and it is set before
            // the fragment is returned.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
