/*
 * Main acquires the shared factory with use(), looks up one bean by name, one by type, and a
 * Client whose greeter comes from autowiring, then releases in a finally block. Greeter and Client
 * are the plain bean classes those lookups return.
 */
import com.hp.systinet.spring.BeanFactoryHelper;

/**
 * Looks beans up in the shared factory that beanRefContext.xml defines.
 */
public class Example {

    public static class Greeter {
        private String name;

        public Greeter(String name) {
            this.name = name;
        }

        public String toString() {
            return "greeter " + name;
        }
    }

    public static class Client {
        private Greeter greeter;

        public void setGreeter(Greeter greeter) {
            this.greeter = greeter;
        }

        public Greeter getGreeter() {
            return greeter;
        }
    }

    public static void main(String[] args) {
        BeanFactoryHelper.use();
        try {
            System.out.println("by name 'plain': " + BeanFactoryHelper.getBean("plain"));
            System.out.println("by type Greeter: " + BeanFactoryHelper.getBean(Greeter.class));
            Client client = BeanFactoryHelper.getBean(Client.class);
            System.out.println("autowired into client: " + client.getGreeter());
        } finally {
            // Runs even when a lookup throws, so every use() is matched by a release().
            BeanFactoryHelper.release();
        }
    }
}
