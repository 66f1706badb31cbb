package pellarix.cityapp;

import com.forgotten.sns.SNSActivity;

/**
 * Base of every screen: the sign-in and sharing members come from SNSActivity.
 */
public class BaseActivity extends SNSActivity {
}
