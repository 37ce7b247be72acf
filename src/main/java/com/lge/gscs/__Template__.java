/*
 * An empty activity on top of MXPBaseActivity whose onCreate only calls up to the superclass.
 */
package com.lge.gscs;

import android.os.Bundle;

import com.solvador.command.MXPBaseActivity;

public class __Template__ extends MXPBaseActivity
{
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

}
