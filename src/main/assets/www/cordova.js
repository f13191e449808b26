// The page's Cordova script, in its plainest form: a module registry that cordova_plugins.js and
// the plugins' scripts fill.
(function () {
    var modules = {};
    window.cordova = {
        platformId: 'android',
        define: function (id, factory) {
            modules[id] = { factory: factory, exports: {} };
        },
        require: function (id) {
            var module = modules[id];
            if (module.factory) {
                var factory = module.factory;
                module.factory = null;
                factory(cordova.require, module.exports, module);
            }
            return module.exports;
        }
    };
})();
