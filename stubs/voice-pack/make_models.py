#!/usr/bin/python3
# Stand-in voice pack: writes four tiny ONNX graphs with the real model's input and output names,
# so the project's own loading and synthesis code runs end to end. They speak no words: the
# duration grows with the text, and the audio is the damped, bounded latent noise.
# Run with Debian's python3-onnx: /usr/bin/python3 make_models.py (from this folder).
import os
from onnx import TensorProto, helper, save

FLOAT, INT64 = TensorProto.FLOAT, TensorProto.INT64
SECONDS_PER_CHARACTER = 0.06


def model(name, inputs, outputs, nodes, initializers=()):
    graph = helper.make_graph(nodes, name, [helper.make_tensor_value_info(n, t, s) for n, t, s in inputs],
                              [helper.make_tensor_value_info(n, t, s) for n, t, s in outputs], list(initializers))
    onnx_model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)])
    onnx_model.ir_version = 7
    save(onnx_model, os.path.join("onnx", name + ".onnx"))


def constant(name, value, kind=FLOAT):
    return helper.make_tensor(name, kind, [len(value)], value)


text_ids = ("text_ids", INT64, [1, "T"])
text_mask = ("text_mask", FLOAT, [1, 1, "T"])
style_ttl = ("style_ttl", FLOAT, [1, "A", "B"])

model("duration_predictor", [text_ids, ("style_dp", FLOAT, [1, "C", "D"]), text_mask], [("duration", FLOAT, [1])],
      [helper.make_node("ReduceSum", ["text_mask", "axes"], ["characters"], keepdims=0),
       helper.make_node("Mul", ["characters", "seconds"], ["duration"])],
      [constant("axes", [1, 2], INT64), constant("seconds", [SECONDS_PER_CHARACTER])])

model("text_encoder", [text_ids, style_ttl, text_mask], [("text_emb", FLOAT, [1, 1, "T"])],
      [helper.make_node("Cast", ["text_ids"], ["ids"], to=FLOAT),
       helper.make_node("Mul", ["ids", "text_mask"], ["text_emb"])])

model("vector_estimator",
      [("noisy_latent", FLOAT, [1, "C", "L"]), ("text_emb", FLOAT, [1, 1, "T"]), style_ttl,
       ("latent_mask", FLOAT, [1, 1, "L"]), text_mask, ("current_step", FLOAT, [1]), ("total_step", FLOAT, [1])],
      [("denoised_latent", FLOAT, [1, "C", "L"])],
      [helper.make_node("Mul", ["noisy_latent", "latent_mask"], ["masked"]),
       helper.make_node("Mul", ["masked", "damping"], ["denoised_latent"])],
      [constant("damping", [0.8])])

model("vocoder", [("latent", FLOAT, [1, "C", "L"])], [("wav_tts", FLOAT, [1, "N"])],
      [helper.make_node("Reshape", ["latent", "shape"], ["flat"]),
       helper.make_node("Tanh", ["flat"], ["wav_tts"])],
      [constant("shape", [1, -1], INT64)])
