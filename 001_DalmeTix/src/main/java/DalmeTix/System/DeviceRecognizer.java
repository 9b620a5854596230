package DalmeTix.System;

import DalmeTix.AHCI.AHCIController;
import DalmeTix.ATAController;

/**
 * Расспознаватель диcков.
 */
public final class DeviceRecognizer
{
    /**
     * Команда ОС для вывода информации о процессоре.
     */
    private static final String PROC_CPU_INFO_COMMAND = "cat /proc/cpuinfo";
    
    private static final String DMIDECODE_COMMAND = "/usr/sbin/dmidecode -t baseboard";

    /**
     * Идентификатор материнской платы DQ67EP.
     */
    private static final String DQ67EP_MOTHERBOARD = "DQ67EP";
    
    /**
     * Идентификатор материнской платы DH67CF.
     */
    private static final String DH67CF_MOTHERBOARD = "DH67CF";
    
    /**
     * Идентификатор материнской платы DQ77KB.
     */
    private static final String DQ77KB_MOTHERBOARD = "DQ77KB";
    
    
    private static final String AEON_SN = "139661290000908";
        
    
	/**
	 * Расспознователь дисков.
	 */
	private BaseRecognizer __Recognizer = new DQ77KBRecognizer();
	
	/**
	 * Контролеры для которых определена возможность подключения жестких дисков.
	 */
	private ATAController[] __Controllers = Find();
        
	/**
	 * Создание экземпляра.
	 */
	public DeviceRecognizer()
	{
            // Field initializers have already run, so the DQ77KB scan is done by now. Without an
            // AHCI controller the recognizer is replaced and the scan is repeated.
            boolean ahciControllerFound = false;
            
            for(ATAController c : __Controllers)
                if(c instanceof AHCIController)
                    ahciControllerFound = true;
            
            // Без AHCI-контроллера используется эмулятор.
            if(!ahciControllerFound)
            {
                __Recognizer = new EmulatedRecognizer();
                __Controllers = Find();
            }
            
            
	}
	
	/**
	 * Определение контролеров доступных для подключения жестких дисков Serial ATA.
	 * @return value Contollers.
	 */
	private ATAController[] Find()
	{
            return __Recognizer.FindDrives();
	}
	
	/**
	 * Контролеры доступные для подключения жесткиъ дисков.
	 * @return Value Controllers.
	 */
	public ATAController[] GetControllers()
	{
		return __Controllers;
	}
        
    public static String AddUnitTypeToName(String name)
    {
            // Example: "X" becomes "Forensic X".
            return "Forensic " + name;
    }
}
