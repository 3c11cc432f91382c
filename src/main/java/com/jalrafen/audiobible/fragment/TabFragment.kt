/*
 * Declares onBackPressed so a fragment can handle the back button itself.
 */
package com.jalrafen.audiobible.fragment

interface TabFragment
{
    fun onBackPressed()
}
