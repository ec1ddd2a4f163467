// Stand-in for the bottom-sheet callback Material's BottomSheetDialog holds (shortened g5.i_2 in ApiClient.showSheet; library not served): keeps the dialog it belongs to.
package sheet;

public class SheetCallback {
    public final SheetDialog dialog;

    public SheetCallback(SheetDialog dialog) {
        this.dialog = dialog;
    }
}
