/*
 * Holds the strict-mode flag and the splitter and dirty-word file paths.
 */
package org.selnorel.core.plugin.dirtyword;

import lombok.Data;

@Data
public class DirtyWordsPluginConfig {
    public boolean strictMode;

    public String splitterFilePath;

    public String dirtyWordsFilePath;
}
