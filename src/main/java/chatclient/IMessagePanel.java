/*
 * Contract for a chat message panel, which shows a timestamped message text, takes an icon path,
 * and is notified when it is shown.
 */
package chatclient;

public interface IMessagePanel {
    void setMessage(String msg, long timestamp);
    void setIcon(String iconPath);
    void onShown();
}
