/*
 * Plain holder for one sound's title and its image and audio asset paths, filled by
 * MainActivity.loadVoiceList.
 */
package app.valtenix.ui.model;

public class VoiceData {
    public String title;
    public String imagePath;
    public String audioPath;
}
