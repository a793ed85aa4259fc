/*
 * Stand-in for the LayaAir engine's bridge back to the game script. There is no engine or script
 * here: each answer is printed to System.out and kept, in order, in ANSWERS, so a run or a test
 * can read what the script would have been told.
 */
package layaair.game.browser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExportJavaFunction {
    public static final List<Answer> ANSWERS = new CopyOnWriteArrayList<>();

    /** target is the object (or class) the script called, method the name the answer goes under. */
    public static void CallBackToJS(Object target, String method, Object value) {
        Answer answer = new Answer(target, method, value);
        ANSWERS.add(answer);
        System.out.println("CallBackToJS " + answer);
    }

    public static final class Answer {
        public final Object target;
        public final String method;
        public final Object value;

        Answer(Object target, String method, Object value) {
            this.target = target;
            this.method = method;
            this.value = value;
        }

        @Override
        public String toString() {
            Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
            return type.getSimpleName() + "." + method + "(" + value + ")";
        }
    }
}
