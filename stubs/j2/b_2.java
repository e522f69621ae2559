// Stand-in for UMP's ConsentForm (name as this build calls it): only its dismissed listener.
package j2;

public interface b_2 {
    interface a_2 {
        void a(e_2 formError);
    }
}
