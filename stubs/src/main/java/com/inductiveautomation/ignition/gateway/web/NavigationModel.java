/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.gateway.web;

import com.inductiveautomation.ignition.gateway.web.systemjs.SystemJsModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** The gateway web UI's navigation: categories of pages, each page mounting a component. */
public class NavigationModel {
    private final List<Page> pages = new CopyOnWriteArrayList<>();
    private final Section services = new Section();

    public Section getServices() {
        return services;
    }

    /** Every page registered, in registration order. */
    public List<Page> getPages() {
        return List.copyOf(pages);
    }

    public class Section {
        public Section addCategory(String id, Consumer<Category> configure) {
            configure.accept(new Category());
            return this;
        }
    }

    public class Category {
        private String label = "";

        public Category label(String label) {
            this.label = label;
            return this;
        }

        /**
         * This stub ignores the position, unlike the gateway's menu, which orders categories and
         * pages by it, so getPages keeps registration order.
         */
        public Category position(int position) {
            return this;
        }

        public Category addPage(String name, Consumer<Page> configure) {
            Page page = new Page(label, name);
            configure.accept(page);
            pages.add(page);
            return this;
        }
    }

    public static class Page {
        public final String category;
        public final String name;
        public String title = "";
        public String path;
        public String component;
        public SystemJsModule module;

        Page(String category, String name) {
            this.category = category;
            this.name = name;
        }

        public Page position(int position) {
            return this;
        }

        public Page title(String title) {
            this.title = title;
            return this;
        }

        public Page mount(String path, String component, SystemJsModule module) {
            this.path = path;
            this.component = component;
            this.module = module;
            return this;
        }
    }
}
