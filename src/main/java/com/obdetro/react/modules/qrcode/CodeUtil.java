/*
 * Maps code-type names to integer codes and back. toCode turns a name into its constant, and
 * toName turns a constant into its name. Single formats use small integers, 0 to 9, 16 to 18, 21
 * and 22, or hex values with a single bit set. Three further constants stand for groups:
 * AllCode1D, AllCode2D and AllCode, which is -1. For every listed name, toName(toCode(name)) gives
 * the same name back. Any unknown name or number maps to the AllCode group. Because both switches
 * use these constants as case labels, every value must be distinct; two equal constants would be a
 * compile error.
 */
package com.obdetro.react.modules.qrcode;

public class CodeUtil {

    /**
     * Single formats with small consecutive codes from 0 to 9.
     */
    private final static int CT_None = 0;
    private final static int CT_Aztec = 1;
    private final static int CT_Codabar = 2;
    private final static int CT_Code39 = 3;
    private final static int CT_Code93 = 4;
    private final static int CT_Code128 = 5;
    private final static int CT_DataMatrix = 6;
    private final static int CT_EAN8 = 7;
    private final static int CT_EAN13 = 8;
    private final static int CT_ITF = 9;

    /**
     * The numbering skips 10 to 15, 19 and 20; those values match no constant, so toName maps them
     * to "AllCode".
     */
    private final static int CT_MaxiCode = 16;
    private final static int CT_PDF417 = 17;
    private final static int CT_QR = 18;
    private final static int CT_UPCA = 21;
    private final static int CT_UPCE = 22;

    /**
     * Each of these hex constants has exactly one bit set.
     */
    private final static int CT_MSIPlessey = 0x00000800;
    private final static int CT_GS1Databar = 0x00001000;
    private final static int CT_GS1DatabarExpanded = 0x00002000;
    private final static int CT_Code11 = 0x00080000;
    private final static int CT_GS1DatabarLimited = 0x00100000;
    private final static int CT_Code25 = 0x00200000;
    private final static int CT_MicroPDF417 = 0x00400000;
    private final static int CT_RM4SCC = 0x00800000;
    private final static int CT_KIX = 0x01000000;

    /**
     * Group codes for all 1D and all 2D formats. They are used as plain switch labels, not tested
     * bit by bit.
     */
    private final static int CT_AllCode1D = 29344222;


    private final static int CT_AllCode2D = 4197921;

    /**
     * -1 stands for every format, and it is also the fallback for unmatched input in both
     * directions.
     */
    private final static int CT_AllCode = -1;


    /**
     * Exact, case-sensitive matching: "qr" is not "QR" and maps to -1. A null name throws
     * NullPointerException, because a switch on a null String does.
     */
    public static int toCode(String type) {
        switch (type) {
            case "None":
                return CT_None;
            case "Aztec":
                return CT_Aztec;
            case "Codabar":
                return CT_Codabar;
            case "Code39":
                return CT_Code39;
            case "Code93":
                return CT_Code93;
            case "Code128":
                return CT_Code128;
            case "DataMatrix":
                return CT_DataMatrix;
            case "EAN8":
                return CT_EAN8;
            case "EAN13":
                return CT_EAN13;
            case "ITF":
                return CT_ITF;
            case "MaxiCode":
                return CT_MaxiCode;
            case "PDF417":
                return CT_PDF417;
            case "QR":
                return CT_QR;
            case "UPCA":
                return CT_UPCA;
            case "UPCE":
                return CT_UPCE;
            case "MSIPlessey":
                return CT_MSIPlessey;
            case "GS1Databar":
                return CT_GS1Databar;
            case "GS1DatabarExpanded":
                return CT_GS1DatabarExpanded;
            case "Code11":
                return CT_Code11;
            case "GS1DatabarLimited":
                return CT_GS1DatabarLimited;
            case "Code25":
                return CT_Code25;
            case "MicroPDF417":
                return CT_MicroPDF417;
            case "RM4SCC":
                return CT_RM4SCC;
            case "KIX":
                return CT_KIX;
            case "AllCode1D":
                return CT_AllCode1D;
            case "AllCode2D":
                return CT_AllCode2D;
            // An unknown name maps to every code type, not to None.
            default:
                return CT_AllCode;
        }

    }


    /**
     * Any code not listed here, including -1, returns "AllCode". For example, toName(10) gives
     * "AllCode" and toName(18) gives "QR".
     */
    public static String toName(int code) {
        switch (code) {
                case CT_None:
                    return "None";
                case CT_Aztec:
                    return "Aztec";
                case CT_Codabar:
                    return "Codabar";
                case CT_Code39:
                    return "Code39";
                case CT_Code93:
                    return "Code93";
                case CT_Code128:
                    return "Code128";
                case CT_DataMatrix:
                    return "DataMatrix";
                case CT_EAN8:
                    return "EAN8";
                case CT_EAN13:
                    return "EAN13";
                case CT_ITF:
                    return "ITF";
                case CT_MaxiCode:
                    return "MaxiCode";
                case CT_PDF417:
                    return "PDF417";
                case CT_QR:
                    return "QR";
                case CT_UPCA:
                    return "UPCA";
                case CT_UPCE:
                    return "UPCE";
                case CT_MSIPlessey:
                    return "MSIPlessey";
                case CT_GS1Databar:
                    return "GS1Databar";
                case CT_GS1DatabarExpanded:
                    return "GS1DatabarExpanded";
                case CT_Code11:
                    return "Code11";
                case CT_GS1DatabarLimited:
                    return "GS1DatabarLimited";
                case CT_Code25:
                    return "Code25";
                case CT_MicroPDF417:
                    return "MicroPDF417";
                case CT_RM4SCC:
                    return "RM4SCC";
                case CT_KIX:
                    return "KIX";
                case CT_AllCode1D:
                    return "AllCode1D";
                case CT_AllCode2D:
                    return "AllCode2D";
                default:
                    return "AllCode";
        }
    }
}
