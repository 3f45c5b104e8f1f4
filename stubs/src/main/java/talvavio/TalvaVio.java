package talvavio;

/**
 * Stand-in for the TalvaVio "Absolute Read" scanner library (the vendor's Java binding to its
 * native Windows driver), which no registry serves. The scanner is a device and is not rebuilt
 * here: this stand-in has the calls the program makes, and opening the device reports that no
 * scanner is connected, so the program's reading path ends in its own error message.
 */
public final class TalvaVio {

    private static String debugFile;

    private TalvaVio() {
    }

    /**
     * Names the file the driver would write its trace to.
     */
    public static void SetDebug(String fileName) {
        debugFile = fileName;
    }

    public static final class Device {

        private Device() {
        }

        public static void Open() {
            throw new IllegalStateException("No TalvaVio scanner is connected to this machine"
                    + (debugFile == null ? "" : " (trace: " + debugFile + ")"));
        }

        public static int GetStatus() {
            return -1;
        }

        public static void Close() {
        }
    }

    /**
     * The last scanned document. Without a device nothing is ever scanned, so it stays empty.
     */
    public static final class Document {

        private Document() {
        }

        public static void Scan() {
            Device.Open();
        }

        public static String GetNumber() {
            return null;
        }

        public static int GetDocumentDate() {
            return 0;
        }

        public static int GetServiceDate() {
            return 0;
        }

        public static String GetComment() {
            return null;
        }

        public static int GetItemCount() {
            return 0;
        }

        public static void SetItemIndex(int index) {
            throw new IndexOutOfBoundsException("No scanned item " + index);
        }

        public static final class Invoicee {

            private Invoicee() {
            }

            public static String GetName() {
                return null;
            }

            public static String GetVATId() {
                return null;
            }

            public static String GetStreet() {
                return null;
            }

            public static String GetPostalCode() {
                return null;
            }

            public static String GetCity() {
                return null;
            }
        }

        public static final class Item {

            private Item() {
            }

            public static String GetEAN() {
                return null;
            }

            public static String GetName() {
                return null;
            }

            public static double GetPrice() {
                return 0;
            }

            public static double GetAmount() {
                return 0;
            }

            public static double GetVAT() {
                return 0;
            }

            public static double GetDiscount() {
                return 0;
            }
        }
    }
}
