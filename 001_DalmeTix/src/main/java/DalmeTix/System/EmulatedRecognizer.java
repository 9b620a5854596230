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
        EmulatedController    controller = new EmulatedController(0, "Emulated", "Emulated");
            
        EmulatedChannel    __SourceChannel;
        EmulatedChannel    __TargetChannel0;
        EmulatedChannel    __TargetChannel1;
        EmulatedChannel    __TargetChannel2;
        
        __SourceChannel = new EmulatedChannel(controller, (byte)0);
        controller.Channels().add(__SourceChannel); 
        
        __TargetChannel0 = new EmulatedChannel(controller, (byte)1);
        controller.Channels().add(__TargetChannel0);
        
        __TargetChannel1 = new EmulatedChannel(controller, (byte)2);
        controller.Channels().add(__TargetChannel1);
        
        __TargetChannel2 = new EmulatedChannel(controller, (byte)3);
        controller.Channels().add(__TargetChannel2);
        
        return controller;
    }
    
}
