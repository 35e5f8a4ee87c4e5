package com.dalbedor.frontline.fragments;

/**
 * LoginDialogFragment has no layout and nothing to inject.
 */
public final class LoginDialogFragment_
    extends LoginDialogFragment
{
}
