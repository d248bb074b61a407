// Stand-in for Zendesk Support SDK's HelpCenterUiConfig: its Builder, from HelpCenterActivity.builder(),
// opens the stand-in help screen.
package zendesk.support.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class HelpCenterUiConfig {

    private HelpCenterUiConfig() {
    }

    public static class Builder {

        Builder() {
        }

        public void show(Context context) {
            Intent intent = new Intent(context, HelpCenterActivity.class);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
