/*
 * Supplies a fixed emulated controller in place of detected hardware.
 */
package DalmeTix.System;

import DalmeTix.Emulators.EmulatedChannel;
import DalmeTix.Emulators.EmulatedController;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.HDDController;

public class EmulatedRecognizer extends BaseRecognizer
{
    @Override
    protected HDDController CreateController(String controllerPhraze, String deviceInfo, PortCommutation portCommutation)
    {
        // All three arguments are ignored. Every call returns a new controller with four emulated
        // channels, numbered 0 to 3 and added in index order.
        EmulatedController    controller = new EmulatedController(0, "Emulated", "Emulated");
            
        EmulatedChannel    sourceChannel;
        EmulatedChannel    targetChannel0;
        EmulatedChannel    targetChannel1;
        EmulatedChannel    targetChannel2;
        
        sourceChannel = new EmulatedChannel(controller, (byte)0);
        controller.Channels().add(sourceChannel); 
        
        targetChannel0 = new EmulatedChannel(controller, (byte)1);
        controller.Channels().add(targetChannel0);
        
        targetChannel1 = new EmulatedChannel(controller, (byte)2);
        controller.Channels().add(targetChannel1);
        
        targetChannel2 = new EmulatedChannel(controller, (byte)3);
        controller.Channels().add(targetChannel2);
        
        return controller;
    }
    
}
