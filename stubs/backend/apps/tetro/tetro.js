var s = { submodule_dct: {}, start: function () { ARXT.m("tetro " + ARXT.version()); } };
