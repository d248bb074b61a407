/*
 * Wraps one Config in a public field; two constructors build a new Config, one stores the given
 * reference, and clone wraps settings.clone() in a fresh wrapper.
 */
package crypto;

public class ConfigWrapper implements Cloneable {
	public Config settings = null; 

	public ConfigWrapper() {
		settings = new Config();
	}
	
	public ConfigWrapper(String salt, String password, int passes, int memory) {
		this.settings = new Config(salt,password, passes, memory);
	}
	
	public ConfigWrapper(Config config) {
		this.settings = config;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return new ConfigWrapper((Config)settings.clone());
	}
}
