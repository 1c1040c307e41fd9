/*
 * The SDK's base activity for cocos2d-x games.
 */
package it.galsatia.rblibs;

import org.cocos2dx.lib.Cocos2dxActivity;

public abstract class RBAppActivity extends Cocos2dxActivity {
}
